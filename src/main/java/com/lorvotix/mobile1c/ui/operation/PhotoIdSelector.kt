/*
 * Gives each draft photo's id as its key in a lazy list.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity

internal object PhotoIdSelector : (DraftPhotoEntity) -> Any {
    override fun invoke(entity: DraftPhotoEntity): Any = entity.id
}
