/*
 * Decodes the backend's login response and turns it into the app's Session. toSession copies the
 * response's user, warehouses and operations into a MasterUser, then wraps that user with the
 * token and entitlements into the Session.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.Entitlements
import com.lorvotix.mobile1c.core.model.MasterUser
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.Session
import com.lorvotix.mobile1c.core.model.Warehouse

import kotlinx.serialization.Serializable

/**
 * Every field except user has a default, so kotlinx.serialization fills any missing key with it,
 * while a response without user fails to decode.
 */
@Serializable
internal data class AuthResponseDto(
    val success: Boolean = false,
    val token: String = "",
    val user: AuthUserDto,
    val warehouses: List<Warehouse> = emptyList(),
    @Serializable(with = LenientOperationsSerializer::class)
    val operations: List<OperationType> = emptyList(),
    val entitlements: EntitlementsDto? = null,
    val mustChangePassword: Boolean = false,
) {
    /** Builds a session for [login]; without entitlements the licence falls back to "START" with no modules. */
    fun toSession(login: String): Session {
        // The login comes from the caller, not the response. Warehouse ids are taken in list
        // order: warehouses 3 and 7 give [3, 7].
        val masterUser =
            MasterUser(
                id = user.id,
                login = login,
                name = user.name,
                role = user.role,
                warehouseIds = warehouses.map { it.id },
                operations = operations,
                canManageSettings = user.canManageSettings,
                canManageLicense = user.canManageLicense,
            )
        // canManageLicense is copied from the user, so it is kept even when entitlements is null.
        return Session(
            user = masterUser,
            token = token,
            warehouses = warehouses,
            operations = operations,
            entitlements =
                Entitlements(
                    canManageLicense = masterUser.canManageLicense,
                    licenseType = entitlements?.licenseType ?: "START",
                    activeModules = entitlements?.activeModules ?: emptyList(),
                ),
            mustChangePassword = mustChangePassword,
        )
    }
}
