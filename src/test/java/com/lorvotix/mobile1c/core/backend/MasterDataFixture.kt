/*
 * Builds one master-data JSON document and a matching receipt submission shared by the backend,
 * sync and UI tests. json() stamps generatedAt and expiresAt from the same current time, so the
 * file is valid by default and already expired when expiresInDays is negative. The two users carry
 * the two password forms the code checks: a salted hash for the storekeeper and an unsalted one
 * for the admin. The constants let tests log in and scan without repeating literals.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.OperationType
import java.security.MessageDigest
import java.time.OffsetDateTime

/** A master-data file (eam_master_data.json format) for the backend tests. */
object MasterDataFixture {
    /**
     * USER and PASSWORD log in as the storekeeper, limited to WH-A and to RECEIPT and CHECK_ITEM.
     */
    const val USER = "kladov"
    const val PASSWORD = "pass1"
    /**
     * ADMIN is granted every OperationType entry and canManageSettings.
     */
    const val ADMIN = "boss"
    const val ADMIN_PASSWORD = "boss-pw"
    /**
     * BOLT is item IT-1's own barcode; BOLT_BOX is its package barcode with coefficient 10.
     */
    const val BOLT = "2000000000015"
    const val BOLT_BOX = "2000000000022"

    /**
     * Lower-case hex of SHA-256 over the string's UTF-8 bytes, always 64 characters. A Byte
     * formats as two hex digits even when negative.
     */
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * expiresInDays is added to the same now used for generatedAt; for example, -1 gives a file
     * that expired a day ago.
     */
    fun json(expiresInDays: Long = 30): String {
        val now = OffsetDateTime.now()
        return """
        {"metadata": {"version": "1", "generatedAt": "$now", "expiresAt": "${now.plusDays(expiresInDays)}", "organizationId": "ORG-TEST"},
         "data": {
          "users": [
            {"id": "U1", "login": "$USER", "salt": "s1", "passwordHash": "${sha("s1$PASSWORD")}", "name": "Петров Пётр",
             "role": "STOREKEEPER", "warehouses": ["WH-A"], "operations": ["RECEIPT", "CHECK_ITEM"]},
            {"id": "U0", "login": "$ADMIN", "passwordHash": "${sha(ADMIN_PASSWORD)}", "name": "Админ", "role": "ADMIN",
             "operations": [${OperationType.entries.joinToString { "\"${it.name}\"" }}], "canManageSettings": true}
          ],
          "warehouses": [{"id": "WH-A", "name": "Склад А"}, {"id": "WH-B", "name": "Склад Б"}],
          "units": [{"id": "UNIT-PCS", "name": "Штука", "shortName": "шт"}],
          "nomenclature": [
            {"id": "IT-1", "name": "Болт М8", "article": "B8", "barcode": "$BOLT", "unitId": "UNIT-PCS", "unit": "шт",
             "stocks": [{"warehouseId": "WH-A", "qty": 100.0}],
             "packages": [{"barcode": "$BOLT_BOX", "unitId": "UNIT-BOX", "unitName": "кор", "coefficient": 10.0}]},
            {"id": "IT-2", "name": "Гайка М8", "barcode": "2000000000039", "unitId": "UNIT-PCS", "unit": "шт", "usesSeries": true}
          ],
          "documents": [
            {"id": "DOC-1", "number": "00001", "date": "2026-01-10", "operation": "RECEIPT", "warehouseId": "WH-A", "partner": "ООО Метиз",
             "items": [{"lineId": "L1", "itemId": "IT-1", "barcode": "$BOLT", "unitId": "UNIT-PCS", "unit": "шт", "qtyPlan": 10.0},
                       {"lineId": "L2", "itemId": "IT-2", "barcode": "2000000000039", "unitId": "UNIT-PCS", "unit": "шт", "qtyPlan": 5.0}]}
          ],
          "partners": [{"id": "P1", "name": "ООО Метиз", "taxId": "123456789012"}],
          "settings": {"license": {"licenseType": "PRO", "activeModules": ["CORE"]}},
          "reasons": [{"id": "R1", "name": "Брак"}],
          "priceTypes": [{"id": "PT1", "name": "Розничная"}],
          "series": [{"itemId": "IT-2", "id": "S1", "number": "П-01"}]
         }}
        """.trimIndent()
    }

    /** A receipt of [qty] bolts against DOC-1 (its plan is 10 bolts and 5 nuts). */
    fun receipt(tx: String, qty: Double = 10.0) = OperationSubmission(
        transactionId = tx, operation = OperationType.RECEIPT, warehouseId = "WH-A", documentId = "DOC-1",
        userId = "U1", deviceId = "DEV-1", createdAt = OffsetDateTime.now().toString(),
        lines = listOf(
            OperationLine("L1", "IT-1", BOLT, qty, "UNIT-PCS", "шт"),
            OperationLine("L2", "IT-2", "2000000000039", 5.0, "UNIT-PCS", "шт", series = "П-02"),
        ),
    )
}
