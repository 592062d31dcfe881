package com.lorvotix.mobile1c.ui.settings

import com.lorvotix.mobile1c.core.scanner.ScanEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ScanEventCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<ScanEvent> {
    override suspend fun emit(event: ScanEvent) {
        // Runs before the prefix check, so every scan updates the last-scan state, including
        // connection QR codes.
        viewModel.setLastScan(event)
        // Scanned connection QR codes are imported straight away
        if (event.raw.startsWith("lorvotix://connect/")) {
            viewModel.importConnectionQr(event.raw)
        }
    }
}
