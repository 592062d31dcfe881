/*
 * Carries a scanned item, its barcode and its current price, which may be null.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.model.Item

data class PricePrompt(val item: Item, val barcode: String, val currentPrice: Double?)
