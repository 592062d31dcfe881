/*
 * Domain outcome for one line, with its status held as a LineStatus value.
 */
package com.lorvotix.mobile1c.core.backend

data class LineResult(
    val lineId: String?,
    val itemId: String,
    val status: LineStatus,
    val message: String?,
)
