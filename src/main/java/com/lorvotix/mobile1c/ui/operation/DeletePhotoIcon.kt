/*
 * Provides a close icon composable, sized 16 dp, for removing a photo.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Carries a content description, so screen readers announce it.
 */
internal val deletePhotoIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Удалить фото", Modifier.size(16.dp))
}
