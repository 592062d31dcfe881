/*
 * Gives each draft line's id as its key in a lazy list.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity

internal object LineIdSelector : (DraftLineEntity) -> Any {
    override fun invoke(line: DraftLineEntity): Any = line.id
}
