/*
 * Holds one optional decrease callback; decrease runs it and reports whether one was set.
 */
package com.lorvotix.mobile1c.core.scanner

class HardwareActionHub {
    @Volatile
    var onDecrease: (() -> Unit)? = null

    fun decrease(): Boolean {
        val action = onDecrease ?: return false
        action()
        return true
    }
}
