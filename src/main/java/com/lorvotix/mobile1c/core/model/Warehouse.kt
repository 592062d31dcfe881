/*
 * Serializable value pairing a warehouse identifier with its display name.
 */
package com.lorvotix.mobile1c.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Warehouse(val id: String, val name: String)
