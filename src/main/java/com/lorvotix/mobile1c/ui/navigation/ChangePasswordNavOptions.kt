/*
 * Navigation options that pop the back stack up to and including the change_password destination.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavOptionsBuilder

internal object ChangePasswordNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo("change_password", PopUpToInclusive)
    }
}
