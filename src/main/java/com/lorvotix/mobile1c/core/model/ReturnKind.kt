/*
 * Two return kinds, SUPPLIER and CUSTOMER, carrying no extra data.
 */
package com.lorvotix.mobile1c.core.model

enum class ReturnKind {
    SUPPLIER,
    CUSTOMER,
}
