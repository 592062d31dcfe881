/*
 * Writes each edited string into the shared dialog text state that CommentDialogSaveAction later
 * reads.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

internal class CommentDialogTextChange(
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(newText: String) { text.value = newText }
}
