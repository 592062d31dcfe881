/*
 * Fills a lazy row with draft photo thumbnails, one per photo.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity
import com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity

internal class PhotoRowContent(
    private val photos: State<List<DraftPhotoEntity>>,
    private val lines: State<List<DraftLineEntity>>,
    private val viewModel: OperationScanViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Reads the list only once, so the count, the key lookup, the content-type lookup and the
        // item content all use the same snapshot.
        val items = photos.value
        val itemContent = PhotoItemContent(items, lines, viewModel)
        // Keys by photo id, and every item gets a null content type, so all thumbnails share one
        // type.
        lazyRow.items(
            count = items.size,
            key = PhotoKeyLookup(PhotoIdSelector, items),
            contentType = PhotoContentTypeLookup(NullPhotoContentType, items),
        ) { index -> itemContent.run { Content(index) } }
    }
}
