package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.scanner.ScanEvent

import kotlinx.coroutines.flow.FlowCollector

/** Передаёт сырые данные скана в [OperationScanViewModel.onScan]. */
private class ScanCollector(private val viewModel: OperationScanViewModel) :
    FlowCollector<ScanEvent> {
    /**
     * Only value.raw is passed on, so onScan receives the scan as text.
     */
    override suspend fun emit(value: ScanEvent) {
        viewModel.onScan(value.raw)
    }
}
