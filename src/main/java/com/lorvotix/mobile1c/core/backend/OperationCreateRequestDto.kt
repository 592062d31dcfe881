/*
 * Turns an OperationSubmission into the serializable request body for creating an operation. The
 * companion's from copies each field across, replaces the operation, marking-system and
 * incoming-kind values with their name strings, and maps every submission line to an
 * OperationItemDto.
 */
package com.lorvotix.mobile1c.core.backend

import kotlinx.serialization.Serializable

/**
 * Serial names come from the property names, since none are overridden, so renaming a property
 * changes the wire keys.
 */
@Serializable
data class OperationCreateRequestDto(
    val transactionId: String,
    val operation: String,
    val warehouseId: String,
    val warehouseFromId: String? = null,
    val warehouseToId: String? = null,
    val documentId: String? = null,
    val userId: String,
    val deviceId: String,
    val comment: String? = null,
    val items: List<OperationItemDto>,
    val priceTypeId: String? = null,
    val returnKind: String? = null,
    val reasonId: String? = null,
    val partnerId: String? = null,
    val incomingNumber: String? = null,
    val incomingDate: String? = null,
    val incomingKind: String? = null,
) {
    companion object {
        /**
         * Safe calls on markingSystem and incomingKind keep an absent value as null instead of
         * failing.
         */
        fun from(s: OperationSubmission): OperationCreateRequestDto = OperationCreateRequestDto(
            transactionId = s.transactionId,
            operation = s.operation.name,
            warehouseId = s.warehouseId,
            warehouseFromId = s.warehouseFromId,
            warehouseToId = s.warehouseToId,
            documentId = s.documentId,
            userId = s.userId,
            deviceId = s.deviceId,
            comment = s.comment,
            items = s.lines.map {
                // Arguments are positional, so their order must follow OperationItemDto's
                // constructor; swapping neighbours of the same type would still compile.
                OperationItemDto(
                    it.lineId,
                    it.itemId,
                    it.barcode,
                    it.qty,
                    it.unitId,
                    it.unitName,
                    it.packageBarcode,
                    it.coefficient,
                    it.markingSystem?.name,
                    it.markingCodes,
                    it.price,
                    it.series,
                    it.comment,
                )
            },
            priceTypeId = s.priceTypeId,
            returnKind = s.returnKind,
            reasonId = s.reasonId,
            partnerId = s.partnerId,
            incomingNumber = s.incomingNumber,
            incomingDate = s.incomingDate,
            incomingKind = s.incomingKind?.name,
        )
    }
}
