package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity

/** Ключ элемента списка фото по его индексу. */
internal class PhotoKeyLookup(
    private val key: (DraftPhotoEntity) -> Any,
    private val items: List<DraftPhotoEntity>,
) : (Int) -> Any {
    /**
     * index must be valid for items, the list the row count came from.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
