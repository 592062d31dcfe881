package com.lorvotix.mobile1c.core.model

data class Session(
    val user: MasterUser,
    val token: String?,
    val warehouses: List<Warehouse>,
    val operations: List<OperationType>,
    val entitlements: Entitlements = Entitlements(),
    val mustChangePassword: Boolean = false,
) {
    /** Session operations, or the user's own operations when the session lists none. */
    val allowedOperations: List<OperationType>
        get() = operations.ifEmpty { user.operations }

    /**
     * A non-empty session list replaces the user's operations entirely; they are not merged.
     */
    fun canDo(op: OperationType): Boolean = op in allowedOperations
}
