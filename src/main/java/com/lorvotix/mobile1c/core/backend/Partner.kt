/*
 * Domain partner record; the tax identifier defaults to empty when omitted.
 */
package com.lorvotix.mobile1c.core.backend

data class Partner(
    val id: String,
    val name: String,
    val taxId: String = "",
)
