/*
 * Kinds of operation, each with two flags computed from the constant itself.
 */
package com.lorvotix.mobile1c.core.model

enum class OperationType {
    RECEIPT,
    PICKING,
    SHIPMENT,
    TRANSFER,
    INVENTORY,
    CHECK_ITEM,
    BARCODE_COLLECT,
    ITEM_CREATE,
    PRICE_CHANGE,
    WRITE_OFF,
    RETURN,
    COMPLECTATION;

    /**
     * True for ten of the twelve kinds; CHECK_ITEM and ITEM_CREATE give false.
     */
    val createsDocument: Boolean
        get() = this != CHECK_ITEM && this != ITEM_CREATE

    val usesReason: Boolean
        get() = this == WRITE_OFF || this == RETURN
}
