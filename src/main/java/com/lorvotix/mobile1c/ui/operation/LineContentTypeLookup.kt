/*
 * Gives a lazy list the content type of the draft line at an index by applying a mapping function.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity

internal class LineContentTypeLookup(
    private val contentType: (DraftLineEntity) -> Any?,
    private val items: List<DraftLineEntity>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if the list no longer holds the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
