/*
 * Pairs a scan source name with a flag for showing intent fields.
 */
package com.lorvotix.mobile1c.ui.settings

data class ScanSourceLabel(val name: String, val showsIntentFields: Boolean)
