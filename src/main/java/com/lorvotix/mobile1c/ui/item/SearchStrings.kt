package com.lorvotix.mobile1c.ui.item

/**
 * Строки экрана «Поиск товара».
 */
internal object SearchStrings {
    object Search {
        const val navTitle = "🔎 Поиск товара"
        // The text names name, article number and barcode as query forms.
        const val queryHint = "Наименование, артикул или штрихкод"
        // A non-null contentDescription keeps the camera icon announced by screen readers.
        const val scanItemHint = "Сканировать камерой"
        const val scanWithCamera = "Сканировать камерой"
        const val backToResults = "К результатам"
    }

    object Barcode {
        const val manualBindingLabel = "Штрихкод вручную"
        const val manualBindingSubmit = "Применить введённый код"
        const val awaitingBinding = "Добавить штрихкод"
    }

    object Common {
        const val cancel = "Отмена"
        // Screen readers announce the back arrow as "Назад".
        const val back = "Назад"
    }
}
