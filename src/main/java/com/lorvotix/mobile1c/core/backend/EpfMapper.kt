package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.MarkingSystem

/**
 * Строит файл обмена из заявки на проведение.
 * [deviceId] — идентификатор устройства, [organizationId] — идентификатор организации.
 */
fun OperationSubmission.toEpfFile(deviceId: String, organizationId: String) =
    EpfOperationFile(
        metadata = EpfMetadata(
            formatVersion = "1.0",
            createdAt = createdAt,
            deviceId = deviceId,
            organizationId = organizationId,
        ),
        operation = EpfOperation(
            transactionId = transactionId,
            operation = operation.name,
            warehouseId = warehouseId,
            warehouseFromId = warehouseFromId,
            warehouseToId = warehouseToId,
            documentId = documentId,
            userId = userId,
            comment = comment,
            priceTypeId = priceTypeId,
            returnKind = returnKind,
            reasonId = reasonId,
            partnerId = partnerId,
            incomingNumber = incomingNumber,
            incomingDate = incomingDate,
            incomingKind = incomingKind?.name,
            items = lines.map { line ->
                EpfItem(
                    lineId = line.lineId,
                    itemId = line.itemId,
                    barcode = line.barcode,
                    qty = line.qty,
                    unitId = line.unitId,
                    unitName = line.unitName,
                    packageBarcode = line.packageBarcode,
                    coefficient = line.coefficient,
                    markingSystem = line.markingSystem?.name,
                    markingCodes = line.markingCodes,
                    price = line.price,
                    series = line.series,
                    comment = line.comment,
                )
            },
        ),
    )
