/*
 * Per-operation option flags; by default only line comments are enabled.
 */
package com.lorvotix.mobile1c.core.model

data class OperationFeatures(
    val lineComments: Boolean = true,
    val photos: Boolean = false,
    val reasons: Boolean = false,
    val packages: Boolean = false,
)
