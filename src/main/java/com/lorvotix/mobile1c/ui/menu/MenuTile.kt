package com.lorvotix.mobile1c.ui.menu

import androidx.compose.ui.graphics.Color
import com.lorvotix.mobile1c.core.model.OperationType

/** Плитка хаба. */
internal data class MenuTile(
    val route: String,
    val label: String,
    val emoji: String,
    val color: Color,
    /** Тип документа; `null` для прочих кнопок. */
    val operation: OperationType? = null,
    /** Модуль специализации, нужный этой кнопке. `null` — общая функция, доступна всем. */
    val requiredModule: String? = null,
)
