package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Internal, so Direct1CBackend can send it as the bind-barcode body.
 */
@Serializable
internal data class BindBarcodeRequest(val itemId: String, val barcode: String)
