package com.lorvotix.mobile1c.ui.operation

/** Визуальные данные операции. */
data class OperationMeta(
    val emoji: String,
    val label: String,
)
