/*
 * Declares three fixed mode constants that carry no extra data or behaviour.
 */
package com.lorvotix.mobile1c.core.model

enum class AppMode { DIRECT_1C, EPF, LORVOTIX }
