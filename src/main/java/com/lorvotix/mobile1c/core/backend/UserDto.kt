/*
 * Holds a serializable user record carrying credential hashes, role and permissions, and turns it
 * into a MasterUser model.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.MasterUser
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.TsdRole
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, so a record with only id and login
 * becomes an active VIEWER with no warehouses, operations or management rights.
 */
@Serializable
data class UserDto(
    val id: String,
    val login: String,
    val passwordHash: String = "",
    val salt: String? = null,
    val pinHash: String? = null,
    val name: String = "",
    val role: TsdRole = TsdRole.VIEWER,
    val isActive: Boolean = true,
    val warehouses: List<String> = emptyList(),
    val operations: List<OperationType> = emptyList(),
    val canManageSettings: Boolean = false,
    val canManageLicense: Boolean = false,
) {
    /**
     * Copies each field across and renames warehouses to warehouseIds; passwordHash, salt and
     * pinHash are not passed to MasterUser.
     */
    fun toMasterUser(): MasterUser = MasterUser(
        id = id,
        login = login,
        name = name,
        role = role,
        isActive = isActive,
        warehouseIds = warehouses,
        operations = operations,
        canManageSettings = canManageSettings,
        canManageLicense = canManageLicense
    )
}
