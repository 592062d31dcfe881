package com.lorvotix.mobile1c.core.backend

/** Provenance and counts of the loaded master data. */
data class MasterDataInfo(
    val fromFile: Boolean,
    val organizationId: String,
    val generatedAt: String,
    val warehouses: Int,
    val items: Int,
    val users: Int,
)
