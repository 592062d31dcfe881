package com.lorvotix.mobile1c.ui.item

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A non-null contentDescription keeps this icon announced by screen readers.
 */
internal val SearchScreenLambda4: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.PhotoCamera, contentDescription = "Сканировать камерой")
}
