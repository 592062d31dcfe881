/*
 * Exception carrying a message, an optional cause and an isNetwork flag that defaults to false.
 */
package com.lorvotix.mobile1c.core.backend

class BackendException(
    message: String,
    cause: Throwable? = null,
    val isNetwork: Boolean = false,
) : Exception(message, cause)
