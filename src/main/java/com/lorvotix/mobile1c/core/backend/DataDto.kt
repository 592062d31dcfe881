package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.Warehouse
import kotlinx.serialization.Serializable

/** Набор мастер-данных: пользователи, склады, единицы, номенклатура, документы, контрагенты и настройки. */
@Serializable
data class DataDto(
    val users: List<UserDto> = emptyList(),
    val warehouses: List<Warehouse> = emptyList(),
    val units: List<UnitDto> = emptyList(),
    val nomenclature: List<Item> = emptyList(),
    val documents: List<BaseDocument> = emptyList(),
    val partners: List<PartnerDto> = emptyList(),
    val settings: SettingsDto? = null,
)
