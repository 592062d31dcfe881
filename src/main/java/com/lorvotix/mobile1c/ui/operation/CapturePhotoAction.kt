/*
 * Adapts capturePhoto into a no-argument click handler that always calls it with null.
 */
package com.lorvotix.mobile1c.ui.operation

internal class CapturePhotoAction(
    private val capturePhoto: (Long?) -> Unit,
) : Function0<Unit> {
    override fun invoke() = capturePhoto(null)
}
