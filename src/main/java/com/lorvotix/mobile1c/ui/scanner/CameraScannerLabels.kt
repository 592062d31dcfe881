package com.lorvotix.mobile1c.ui.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button captions for the camera scanner. */
@Composable
fun RowScope.BackLabel() = Text("Назад")

/**
 * Like BackLabel, a RowScope extension, callable only inside a Row.
 */
@Composable
fun RowScope.ReadyLabel() = Text("Готово")
