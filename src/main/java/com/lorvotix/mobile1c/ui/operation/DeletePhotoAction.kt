/*
 * Click handler that asks the view model to delete one draft photo by its id.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity

internal class DeletePhotoAction(
    private val viewModel: OperationScanViewModel,
    private val photo: DraftPhotoEntity,
) : () -> Unit {
    override fun invoke() = viewModel.deletePhoto(photo.id)
}
