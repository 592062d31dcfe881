/*
 * Holds one user's login, name, role, active flag, warehouse ids, operations and optional
 * temporary password as a kotlinx-serializable payload.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.TsdRole
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing temporaryPassword becomes null. The operations list goes through its
 * own custom serializer.
 */
@Serializable
data class SaveUserRequestDto(
    val login: String,
    val name: String,
    val role: TsdRole,
    val isActive: Boolean,
    val warehouseIds: List<String>,
    @Serializable(with = LenientOperationsSerializer::class)
    val operations: List<OperationType>,
    val temporaryPassword: String? = null,
)
