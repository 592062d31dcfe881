/*
 * Emits the scan screen's top-bar action buttons in a fixed order: an optional photo button, an
 * optional discrepancy-filter toggle, and a camera button that is always present. The photo button
 * depends on the view model's features.photos flag. The filter toggle flips the shared
 * showOnlyDiscrepancies state, which DiscrepancyFilterIcon reads to choose its picture.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity

/** actions: RowScope.() -> Unit — фото-иконка / фильтр расхождений / камера. */
internal class DiscrepancyActions(
    private val viewModel: OperationScanViewModel,
    private val capturePhoto: (Long?) -> Unit,
    private val discrepancies: List<DraftLineEntity>,
    private val onOpenCamera: () -> Unit,
    private val showOnlyDiscrepancies: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (viewModel.features.photos) {
            // Keying remember on capturePhoto rebuilds the action only when a different callback
            // instance arrives.
            IconButton(onClick = remember(capturePhoto) { CapturePhotoAction(capturePhoto) }) {
                Icon(Icons.Filled.AddAPhoto, "Фото")
            }
        }
        // The toggle also stays visible while the filter is on, so it can still be switched off
        // when the discrepancy list is empty.
        if (discrepancies.isNotEmpty() || showOnlyDiscrepancies.value) {
            IconButton(onClick = remember { ToggleDiscrepancyFilterAction(showOnlyDiscrepancies) }) {
                DiscrepancyFilterIcon(showOnlyDiscrepancies)()
            }
        }
        IconButton(onClick = onOpenCamera) { Icon(Icons.Filled.QrCodeScanner, "Камера") }
    }
}
