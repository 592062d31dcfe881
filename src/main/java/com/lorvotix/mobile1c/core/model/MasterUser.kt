/*
 * Serializable record of one user's role, active flag, allowed warehouses and operations, and
 * settings and license permissions; by default the user is active with no grants.
 */
package com.lorvotix.mobile1c.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MasterUser(
    val id: String,
    val login: String,
    val name: String,
    val role: TsdRole,
    val isActive: Boolean = true,
    val warehouseIds: List<String> = emptyList(),
    val operations: List<OperationType> = emptyList(),
    val canManageSettings: Boolean = false,
    val canManageLicense: Boolean = false,
)
