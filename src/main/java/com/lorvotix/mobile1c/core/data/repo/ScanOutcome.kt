/*
 * Bundles a required quantity with an optional planned quantity; qtyPlan may be null, while qty
 * always has a value.
 */
package com.lorvotix.mobile1c.core.data.repo

data class ScanOutcome(val qty: Double, val qtyPlan: Double?)
