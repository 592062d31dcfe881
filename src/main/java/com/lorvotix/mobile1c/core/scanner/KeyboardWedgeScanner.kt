/*
 * Collects characters from a keyboard-emulating scanner and submits each finished scan to
 * ScannerHub. A scan ends on Enter, Tab or numpad Enter, or after a 180 ms pause in input, and
 * both paths submit and clear the buffer through flush. Events are consumed only while enabled is
 * true.
 */
package com.lorvotix.mobile1c.core.scanner

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

class KeyboardWedgeScanner(
    private val hub: ScannerHub,
) {
    private val buffer = StringBuilder()
    private val handler = Handler(Looper.getMainLooper())
    private val delayedFlush = Runnable { flush() }

    var enabled: Boolean = false

    fun onKeyEvent(event: KeyEvent): Boolean {
        if (!enabled) return false
        if (event.action == KeyEvent.ACTION_MULTIPLE && !event.characters.isNullOrEmpty()) {
            buffer.append(event.characters)
            scheduleFlush()
            return true
        }
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_TAB,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> {
                // Cancels the pending timer, which could otherwise fire partway through the next
                // scan and submit a fragment of it.
                handler.removeCallbacks(delayedFlush)
                flush()
                return true
            }
        }
        // A key with no printable character (unicodeChar 0) is not consumed, so other handlers
        // still receive it.
        val char = event.unicodeChar.takeIf { it != 0 }?.toChar() ?: return false
        buffer.append(char)
        scheduleFlush()
        return true
    }

    // Scanners without a terminator key are flushed once input pauses.
    private fun scheduleFlush() {
        handler.removeCallbacks(delayedFlush)
        handler.postDelayed(delayedFlush, SCAN_END_DELAY_MS)
    }

    private fun flush() {
        if (buffer.isEmpty()) return
        hub.submit(buffer.toString(), ScanSource.KEYBOARD_WEDGE)
        buffer.clear()
    }

    private companion object {
        const val SCAN_END_DELAY_MS = 180L
    }
}
