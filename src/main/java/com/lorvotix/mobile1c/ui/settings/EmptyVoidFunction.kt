/*
 * Provides one shared no-argument function object whose every call returns null.
 */
package com.lorvotix.mobile1c.ui.settings

internal object EmptyVoidFunction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
