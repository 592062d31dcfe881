/*
 * Maps each operation type to the emoji and label shown for it, and tells which extra setup inputs
 * an operation needs: a document, a second warehouse, a return kind or a complectation kind.
 */
package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.model.OperationType

/**
 * The when has no else branch, so every OperationType value needs its own mapping here.
 */
fun metaFor(op: OperationType): OperationMeta = when (op) {
    OperationType.RECEIPT -> OperationMeta("📦", "Приёмка")
    OperationType.PICKING -> OperationMeta("🧺", "Сборка к отгрузке")
    OperationType.SHIPMENT -> OperationMeta("📤", "Отгрузка")
    OperationType.TRANSFER -> OperationMeta("🔄", "Перемещение")
    OperationType.INVENTORY -> OperationMeta("📋", "Инвентаризация")
    OperationType.CHECK_ITEM -> OperationMeta("🔍", "Проверка товара")
    OperationType.BARCODE_COLLECT -> OperationMeta("🧾", "Сбор штрихкодов")
    OperationType.ITEM_CREATE -> OperationMeta("➕", "Создание товара")
    OperationType.PRICE_CHANGE -> OperationMeta("💲", "Переоценка")
    OperationType.WRITE_OFF -> OperationMeta("🗑", "Списание")
    OperationType.RETURN -> OperationMeta("↩️", "Возврат")
    OperationType.COMPLECTATION -> OperationMeta("🧩", "Комплектация")
}

/**
 * True only for RECEIPT, PICKING and SHIPMENT; every other type returns false.
 */
fun OperationType.needsDocument(): Boolean =
    this == OperationType.RECEIPT || this == OperationType.PICKING || this == OperationType.SHIPMENT

/**
 * True only for TRANSFER.
 */
fun OperationType.needsSecondWarehouse(): Boolean = this == OperationType.TRANSFER

fun OperationType.needsReturnKind(): Boolean = this == OperationType.RETURN

fun OperationType.needsComplectationKind(): Boolean = this == OperationType.COMPLECTATION
