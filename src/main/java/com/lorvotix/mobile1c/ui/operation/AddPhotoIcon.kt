/*
 * Supplies a reusable composable lambda that draws the filled add-a-photo Material icon.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null content description marks the icon as decorative for screen readers.
 */
internal val addPhotoIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.AddAPhoto, contentDescription = null)
}
