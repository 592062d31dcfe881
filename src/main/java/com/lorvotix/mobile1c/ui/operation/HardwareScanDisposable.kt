/*
 * Cleanup object for a DisposableEffect: when the effect leaves composition or restarts, it
 * disables keyboard-wedge scanning and clears the hardware decrease handler.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.DisposableEffectResult

import com.lorvotix.mobile1c.core.scanner.HardwareActionHub
import com.lorvotix.mobile1c.core.scanner.KeyboardWedgeScanner

internal class HardwareScanDisposable(
    private val keyboardWedge: KeyboardWedgeScanner,
    private val hardwareActions: HardwareActionHub,
) : DisposableEffectResult {
    override fun dispose() {
        keyboardWedge.enabled = false
        hardwareActions.onDecrease = null
    }
}
