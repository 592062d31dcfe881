package com.lorvotix.mobile1c.ui.navigation

object Routes {
    const val ACTIVATION = "activation"
    const val LOGIN = "login"
    const val MENU = "menu"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
    /** Настройка операции: {op} — код операции. */
    const val OP_SETUP = "op/{op}"
    /** Сканирование для операции: {op} + {txId} (id транзакции). */
    const val OP_SCAN = "op/scan/{op}/{txId}"
    /** Поиск. */
    const val SEARCH = "search"
    /** Проверка товара. */
    const val CHECK_ITEM = "check_item"
    /** Расхождения. */
    const val DISCREPANCIES = "discrepancies"
    /** Управление пользователями. */
    const val USERS = "users"
    /** Смена пароля. */
    const val CHANGE_PASSWORD = "change_password"
    /** Лицензия сканирования с камеры. */
    const val CAMERA_LICENSE = "camera_license"
    /** Подключение камеры. */
    const val CAMERA_CONNECTION = "camera_connection"
    /** Сканирование камерой. */
    const val CAMERA_SCAN = "camera_scan"

    /**
     * Fills the {op} placeholder of OP_SETUP, so this string shape must stay in step with that
     * pattern.
     */
    fun opSetup(op: String) = "op/$op"

    /**
     * Builds the OP_SCAN path; op and txId are inserted unescaped, each as one path segment.
     */
    fun opScan(op: String, txId: String) = "op/scan/$op/$txId"
}
