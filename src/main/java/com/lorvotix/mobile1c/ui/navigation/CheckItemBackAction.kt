/*
 * A reusable () -> Unit back callback for the check-item screen that pops the current back-stack
 * entry.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

internal class CheckItemBackAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
