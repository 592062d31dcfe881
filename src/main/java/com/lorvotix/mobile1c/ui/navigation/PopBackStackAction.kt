/*
 * Callable back action that pops the top destination off the navigation back stack.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    navController.popBackStack()
  }
}
