package com.lorvotix.mobile1c.ui.history

/** Вкладки журнала операций. */
enum class HistoryFilter(val label: String) {
    ALL("Все"),
    /**
     * This tab matches both the DRAFT and READY statuses in HistoryViewModel.visible().
     */
    DRAFTS("Черновики"),
    SENT("Отправленные"),
    ERRORS("Ошибки"),
}
