/*
 * Carries one status line for the license screen and whether it reports an error.
 */
package com.lorvotix.mobile1c.ui.license

data class ActivationMessage(val text: String, val isError: Boolean)
