/*
 * Wraps a NavHostController so that calling the instance pops its back stack.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

private class PlaceholderPopBack(private val navController: NavHostController) {
    operator fun invoke() { navController.popBackStack() }
}
