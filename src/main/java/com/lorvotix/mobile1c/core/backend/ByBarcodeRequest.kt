/*
 * Serializable request body pairing a scanned barcode with a warehouse id.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

@Serializable
internal data class ByBarcodeRequest(val barcode: String, val warehouseId: String)
