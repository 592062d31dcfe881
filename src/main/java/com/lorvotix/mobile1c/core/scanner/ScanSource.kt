/*
 * Names the channel a scan arrived through; ScannerProfile also uses it as a profile's mode.
 */
package com.lorvotix.mobile1c.core.scanner

enum class ScanSource {
    BROADCAST_INTENT,
    KEYBOARD_WEDGE,
    CAMERA,
    BLUETOOTH,
    MANUAL,
}
