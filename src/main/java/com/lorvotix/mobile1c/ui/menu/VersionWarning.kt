package com.lorvotix.mobile1c.ui.menu

/** Уведомления о версиях. */
sealed interface VersionWarning {
    /** Расширение 1С устарело. */
    data class ExtensionOutdated(val current: String, val required: String) : VersionWarning

    /** Приложение должно быть обновлено. */
    data class AppOutdated(val minRequired: String) : VersionWarning

    /** Версия API сервера не поддерживается приложением. */
    data class ApiIncompatible(val serverApi: Int, val supportedApi: Int) : VersionWarning
}
