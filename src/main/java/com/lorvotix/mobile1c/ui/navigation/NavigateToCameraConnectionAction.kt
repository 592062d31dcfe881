/*
 * Callable object that pushes the "camera_connection" route each time it is invoked, for any plain
 * () -> Unit callback.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToCameraConnectionAction(private val navController: NavHostController) : () -> Unit {
  override fun invoke(): Unit {
    navController.navigate("camera_connection")
  }
}
