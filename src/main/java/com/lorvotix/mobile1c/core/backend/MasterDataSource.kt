package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.Entitlements
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.MasterUser
import com.lorvotix.mobile1c.core.model.Warehouse

/**
 * Source of catalog data, documents, entitlements and operator authentication.
 */
interface MasterDataSource {
    fun warehouses(): List<Warehouse>

    /**
     * itemByBarcode scans this whole list on every call and returns the first match, so list order
     * decides which item wins when a barcode is shared.
     */
    fun items(): List<Item>

    /** Resolves a primary barcode or a package barcode to its Item. */
    fun itemByBarcode(barcode: String): Item? =
        items().firstOrNull { it.barcode == barcode || it.packageByBarcode(barcode) != null }

    /**
     * userByLogin takes the first case-insensitive match, so logins differing only in case resolve
     * by list order.
     */
    fun users(): List<MasterUser>

    /** Finds a user by login, ignoring case. */
    fun userByLogin(login: String): MasterUser? =
        users().firstOrNull { it.login.equals(login, ignoreCase = true) }

    fun documents(): List<BaseDocument>

    /** What the operator is allowed to see and do; defaults to the default entitlements. */
    fun entitlements(): Entitlements = Entitlements()

    /** Counterparties; empty by default. */
    fun partners(): List<Partner> = emptyList()

    /** True only on a known login with a matching password. */
    fun verifyCredentials(login: String, password: String): Boolean
}
