/*
 * Serializable quantity held under one warehouse id; qty is a Double, so fractional amounts fit.
 */
package com.lorvotix.mobile1c.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StockByWarehouse(
    val warehouseId: String,
    val qty: Double,
)
