/*
 * Extracts the 14-digit GTIN from a GS1 scan string, after any ]d2 prefix, and lists barcode forms
 * to look it up by.
 */
package com.lorvotix.mobile1c.core.scanner

data class Gs1DataMatrix(val raw: String, val gtin: String) {
    val lookupBarcodes: List<String>
        get() = listOf(gtin, gtin.removePrefix("0")).distinct()

    companion object {
        fun parse(value: String): Gs1DataMatrix? {
            val text = value.trim().removePrefix("]d2").removePrefix("]D2")
            if (!text.startsWith("01") || text.length < 16) return null
            val gtin14 = text.substring(2, 16)
            return if (gtin14.all(Char::isDigit)) Gs1DataMatrix(value, gtin14) else null
        }
    }
}
