/*
 * Back callback for the history screen; it pops the top destination and ignores popBackStack's
 * result.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

class HistoryBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
