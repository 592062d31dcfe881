/*
 * Wraps the back action as a callable object; invoking it inside a composition emits an icon
 * button whose click runs the stored onBack callback.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** TopAppBar(navigationIcon = { IconButton(onClick = onBack) { Icon(ArrowBack) } }). */
internal class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The icon passes null as its content description, so it supplies no spoken label of its
        // own.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
    }
}
