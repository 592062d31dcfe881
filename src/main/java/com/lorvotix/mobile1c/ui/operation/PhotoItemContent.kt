/*
 * Renders one photo thumbnail, captioned with the name of the document line it belongs to.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity
import com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity

internal class PhotoItemContent(
    private val items: List<DraftPhotoEntity>,
    private val lines: State<List<DraftLineEntity>>,
    private val viewModel: OperationScanViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val entity = items[index]
        val lineId = entity.lineId
        // Yields null when the photo has no line, or when no loaded line has that id.
        val lineName = if (lineId != null) lines.value.find { it.id == lineId }?.name else null
        // A caption is cut to 10 characters, so a 14-character name keeps its first 10; without a
        // name it reads "документ".
        PhotoThumb(
            entity.path,
            lineName?.take(10) ?: "документ",
            DeletePhotoAction(viewModel, entity),
        )
    }
}
