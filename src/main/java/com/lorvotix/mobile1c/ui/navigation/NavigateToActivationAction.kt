/*
 * Callable object that pushes the "activation" route each time it is invoked.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToActivationAction(private val navController: NavHostController) : () -> Unit {
  override fun invoke(): Unit {
    navController.navigate("activation")
  }
}
