package com.lorvotix.mobile1c.core.model

/**
 * Declaration order sets ordinals and entries order; inserting or reordering roles shifts both.
 */
enum class TsdRole {
    ADMIN,
    STOREKEEPER,
    RECEIVER,
    SHIPPER,
    INVENTORY_CHECKER,
    VIEWER,
}
