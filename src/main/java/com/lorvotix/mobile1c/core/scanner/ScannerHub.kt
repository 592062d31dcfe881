/*
 * Funnels scans from every source into one shared flow of ScanEvent.
 */
package com.lorvotix.mobile1c.core.scanner

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ScannerHub {
    private val _events = MutableSharedFlow<ScanEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<ScanEvent> = _events.asSharedFlow()

    fun submit(raw: String, source: ScanSource): Boolean {
        val clean = raw.trim()
        if (clean.isEmpty()) return false
        // tryEmit never suspends: with no subscribers it returns true and the event is dropped,
        // and once the 16 buffer slots are full it returns false.
        return _events.tryEmit(ScanEvent(clean, source))
    }
}
