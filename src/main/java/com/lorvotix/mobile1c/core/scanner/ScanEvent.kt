/*
 * One scan as ScannerHub emits it: the trimmed text and the channel it came from.
 */
package com.lorvotix.mobile1c.core.scanner

data class ScanEvent(
    val raw: String,
    val source: ScanSource,
)
