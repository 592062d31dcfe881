package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.TsdRole
import kotlinx.serialization.Serializable

/**
 * Managed user with its access lists (`warehouseIds`, `operations`) and the
 * active/password flags.
 */
@Serializable
data class ManagedUserDto(
    val id: String = "",
    val login: String,
    val name: String = "",
    val role: TsdRole = TsdRole.VIEWER,
    val isActive: Boolean = true,
    val mustChangePassword: Boolean = false,
    val warehouseIds: List<String> = emptyList(),
    @Serializable(with = LenientOperationsSerializer::class)
    val operations: List<OperationType> = emptyList(),
)
