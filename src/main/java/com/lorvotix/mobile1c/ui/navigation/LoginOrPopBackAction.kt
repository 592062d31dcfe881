/*
 * Back action that goes to login when no session is active and otherwise just pops the back stack.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer

internal class LoginOrPopBackAction(
  private val container: AppContainer,
  private val navController: NavHostController,
) : () -> Unit {
  override fun invoke() {
    if (container.sessionManager.current == null) {
      navController.navigate("login") {
        // Any login entry already on the stack is popped, with everything above it, before the new
        // one is pushed.
        popUpTo("login") { inclusive = true }
      }
    } else {
      navController.popBackStack()
    }
  }
}
