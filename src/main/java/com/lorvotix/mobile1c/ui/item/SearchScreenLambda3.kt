package com.lorvotix.mobile1c.ui.item

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The AutoMirrored icon flips in right-to-left layouts, and screen readers announce "Назад".
 */
internal val SearchScreenLambda3: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}
