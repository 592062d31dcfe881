package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.MutableState

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity

/** Тап по строке документа: с ценой — редактирование строки, без цены — выбор действия над ней. */
internal class LineTapAction(
    private val line: DraftLineEntity,
    private val editing: MutableState<DraftLineEntity?>,
    private val actionLine: MutableState<DraftLineEntity?>,
) : () -> Unit {
    override fun invoke() {
        // Priced lines go to editing, unpriced ones to actionLine; a tap sets only one.
        if (line.price != null) editing.value = line
        else actionLine.value = line
    }
}
