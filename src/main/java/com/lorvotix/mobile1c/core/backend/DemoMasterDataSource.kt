/*
 * Serves a fixed, in-memory set of master data through the MasterDataSource interface: two
 * warehouses, two users, two items with stock, and two documents. The lists are built once, when
 * the object is first used, and every accessor returns the same instance on each call. Document
 * lines are derived from the item list through lineOf, so the item ids, barcodes and units in
 * documents match the nomenclature. The credential check compares only the password.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.DocumentLine
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.MasterUser
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.StockByWarehouse
import com.lorvotix.mobile1c.core.model.TsdRole
import com.lorvotix.mobile1c.core.model.Warehouse

/**
 * Демо-источник мастер-данных.
 * Два пользователя ТСД (кладовщик и администратор), два склада, номенклатура с остатками
 * и документы.
 */
object DemoMasterDataSource : MasterDataSource {

    /**
     * This is public and const so other code can refer to the demo password. verifyCredentials
     * compares the entered password against it.
     */
    const val DEMO_PASSWORD = "1234"

    /**
     * The users' warehouseIds and the items' stocks refer to these ids, so changing an id here
     * means changing those references too.
     */
    private val warehouseList = listOf(
        Warehouse(id = "WH-001", name = "Основной склад"),
        Warehouse(id = "WH-002", name = "Склад запчастей"),
    )

    /**
     * The storekeeper gets a fixed list of six operations, while the admin gets every
     * OperationType entry. A constant added to the enum therefore reaches only the admin without
     * further changes.
     */
    private val userList = listOf(
        MasterUser(
            id = "USER-001",
            login = "sklad",
            name = "Иванов Иван",
            role = TsdRole.STOREKEEPER,
            warehouseIds = listOf("WH-001", "WH-002"),
            operations = listOf(
                OperationType.RECEIPT, OperationType.PICKING, OperationType.SHIPMENT,
                OperationType.TRANSFER, OperationType.INVENTORY, OperationType.CHECK_ITEM,
            ),
            canManageLicense = false,
            canManageSettings = false,
        ),
        MasterUser(
            id = "USER-000",
            login = "admin",
            name = "Администратор ТСД",
            role = TsdRole.ADMIN,
            // Администратору доступны все склады и все операции.
            warehouseIds = listOf("WH-001", "WH-002"),
            operations = OperationType.entries.toList(),
            canManageLicense = true,
            canManageSettings = true,
        ),
    )

    /**
     * Stock is listed only for WH-001, so both items show no stock on WH-002.
     */
    private val itemList = listOf(
        Item(
            id = "ITEM-001", name = "Фильтр масляный", article = "F-001", barcode = "4871234567890",
            unitId = "UNIT-PCS", unit = "шт",
            stocks = listOf(StockByWarehouse("WH-001", 12.0)),
        ),
        Item(
            id = "ITEM-002", name = "Кабель ВВГ 3x2.5", article = "K-025", barcode = "4871234500017",
            unitId = "UNIT-M", unit = "м", isFractional = true, precision = 2,
            stocks = listOf(StockByWarehouse("WH-001", 340.5)),
        ),
    )

    /**
     * Copies the identifying and unit fields from the item and sets only the planned quantity.
     * Every other DocumentLine field keeps its default.
     */
    private fun lineOf(item: Item, lineId: String, qtyPlan: Double) = DocumentLine(
        lineId = lineId, itemId = item.id, barcode = item.barcode, name = item.name,
        article = item.article, unitId = item.unitId, unit = item.unit, qtyPlan = qtyPlan,
    )

    /**
     * Lines refer to itemList by index, so itemList must be declared above this list and keep its
     * order: index 0 is the oil filter and index 1 is the cable. Line ids restart at LINE-1 in
     * each document, so they are unique only within one document.
     */
    private val documentList = listOf(
        BaseDocument(
            id = "DOC-RCP-001", number = "000000012", date = "2026-07-09T09:00:00Z",
            operation = OperationType.RECEIPT, partner = "ООО Поставщик-Центр",
            items = listOf(lineOf(itemList[0], "LINE-1", 10.0), lineOf(itemList[1], "LINE-2", 50.0)),
        ),
        BaseDocument(
            id = "DOC-SHP-001", number = "000000034", date = "2026-07-09T10:00:00Z",
            operation = OperationType.SHIPMENT, partner = "Цех №2",
            items = listOf(lineOf(itemList[0], "LINE-1", 3.0)),
        ),
    )

    /**
     * Each accessor returns the shared list as is, with no filtering or copying.
     */
    override fun warehouses(): List<Warehouse> = warehouseList
    override fun users(): List<MasterUser> = userList
    override fun items(): List<Item> = itemList
    override fun documents(): List<BaseDocument> = documentList

    /** В демо-режиме любой логин принимается с паролем [DEMO_PASSWORD]. */
    override fun verifyCredentials(login: String, password: String): Boolean = password == DEMO_PASSWORD
}
