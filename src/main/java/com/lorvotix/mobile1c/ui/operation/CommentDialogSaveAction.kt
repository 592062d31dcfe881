/*
 * Passes the text state's value to onSave, reading it at click time rather than at construction.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

internal class CommentDialogSaveAction(
    private val onSave: (String) -> Unit,
    private val text: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() = onSave(text.value)
}
