/*
 * Gives a lazy list the key of the draft line at an index.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity

/** Ключ строки документа по её индексу. */
internal class LineKeyLookup(
    private val key: (DraftLineEntity) -> Any,
    private val items: List<DraftLineEntity>,
) : (Int) -> Any {
    /**
     * Compose needs keys to be unique, so duplicate ids in items would break the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
