package com.lorvotix.mobile1c.core.backend

/** One movement of an item: the document that moved it, quantity and warehouse. */
data class ItemMovement(
    val date: String,
    val document: String,
    /** Identifier of the document behind this movement. */
    val documentId: String,
    val qty: Double,
    val warehouse: String,
)
