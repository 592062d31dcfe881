/*
 * Gives a lazy list the content type of the photo at an index by applying a mapping function.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity

internal class PhotoContentTypeLookup(
    private val contentType: (DraftPhotoEntity) -> Any?,
    private val items: List<DraftPhotoEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
