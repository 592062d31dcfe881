/*
 * Describes how each supported scanner delivers barcodes. Broadcast profiles carry the intent
 * action and the extra key that holds the barcode text, while the keyboard and camera profiles
 * need neither. byCode resolves a stored preset code and otherwise falls back to a guess from the
 * device's manufacturer and model.
 */
package com.lorvotix.mobile1c.core.scanner

import android.os.Build

data class ScannerProfile(
    val code: String,
    val name: String,
    val mode: ScanSource,
    val intentAction: String? = null,
    val intentCategory: String? = null,
    val barcodeExtra: String? = null,
) {
    companion object {
        val ZEBRA = ScannerProfile("zebra", "Zebra DataWedge", ScanSource.BROADCAST_INTENT, "com.lorvotix.mobile1c.SCAN", barcodeExtra = "com.symbol.datawedge.data_string")
        val UROVO = ScannerProfile("urovo", "Urovo", ScanSource.BROADCAST_INTENT, "android.intent.ACTION_DECODE_DATA", barcodeExtra = "barcode_string")
        val HONEYWELL = ScannerProfile("honeywell", "Honeywell", ScanSource.BROADCAST_INTENT, "com.honeywell.decode.intent.action.SCAN_RESULT", barcodeExtra = "data")
        val KEYBOARD = ScannerProfile("keyboard", "Keyboard Wedge", ScanSource.KEYBOARD_WEDGE)
        val CAMERA = ScannerProfile("camera", "Камера телефона", ScanSource.CAMERA)

        val PRESETS = listOf(ZEBRA, UROVO, HONEYWELL, KEYBOARD, CAMERA)

        /**
         * A null or unknown code resolves to the device recommendation rather than failing.
         */
        fun byCode(code: String?): ScannerProfile = PRESETS.firstOrNull { it.code == code } ?: recommendedForDevice()
        fun recommendedForDevice(manufacturer: String = Build.MANUFACTURER, model: String = Build.MODEL): ScannerProfile {
            val info = "$manufacturer $model"
            return when {
                // The checks run in order and ignore case, so a manufacturer of "SYMBOL" gives
                // ZEBRA; an unmatched device gets KEYBOARD, never CAMERA.
                info.contains("Zebra", true) || info.contains("Symbol", true) -> ZEBRA
                info.contains("Urovo", true) -> UROVO
                info.contains("Honeywell", true) -> HONEYWELL
                else -> KEYBOARD
            }
        }
    }
}
