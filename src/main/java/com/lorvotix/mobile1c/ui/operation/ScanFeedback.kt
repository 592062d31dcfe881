package com.lorvotix.mobile1c.ui.operation

/** Scan status text; [isError] marks it as an error. */
data class ScanFeedback(val text: String, val isError: Boolean)
