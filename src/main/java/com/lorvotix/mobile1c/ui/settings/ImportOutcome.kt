/*
 * Holds whether an import succeeded, together with a message about it.
 */
package com.lorvotix.mobile1c.ui.settings

data class ImportOutcome(val ok: Boolean, val message: String)
