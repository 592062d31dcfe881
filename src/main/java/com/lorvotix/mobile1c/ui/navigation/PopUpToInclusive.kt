/*
 * Marks a popUpTo as inclusive, so the named destination is removed along with those above it.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpToBuilder: PopUpToBuilder) {
        popUpToBuilder.inclusive = true
    }
}
