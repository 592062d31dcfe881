/*
 * Refers to a photo by path, optionally tied to a line number.
 */
package com.lorvotix.mobile1c.core.backend

data class PhotoRef(
    val path: String,
    val lineNumber: Int? = null,
)
