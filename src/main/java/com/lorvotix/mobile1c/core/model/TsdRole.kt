/*
 * Fixed set of six roles, each paired with a Russian display label string.
 */
package com.lorvotix.mobile1c.core.model

enum class TsdRole(val label: String) {
    ADMIN("Администратор"),
    STOREKEEPER("Кладовщик"),
    RECEIVER("Приёмщик"),
    SHIPPER("Отгрузчик"),
    INVENTORY_CHECKER("Инвентаризатор"),
    VIEWER("Просмотр"),
}
