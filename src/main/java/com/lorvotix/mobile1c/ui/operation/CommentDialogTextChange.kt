package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

internal class CommentDialogTextChange(
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Each edit replaces the whole value; no trimming here.
     */
    override fun invoke(p1: String) { text.value = p1 }
}
