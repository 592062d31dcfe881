package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Top-level private, so only code in this file can build or serialize it.
 */
@Serializable
private data class BindBarcodeRequest(val itemId: String, val barcode: String)
