/*
 * Shows the camera scanner from the app container's shared scanner hub with no payload filter, and
 * leaves by popping the back stack.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.scanner.CameraScannerScreen

@Composable
internal fun AnimatedContentScope.CameraScannerDestination(
  container: AppContainer,
  navController: NavHostController,
  backStackEntry: NavBackStackEntry,
) {
  CameraScannerScreen(
    scanner = container.scannerHub,
    onBack = { navController.popBackStack() },
  )
}

/**
 * Captures the container and controller once and returns a lambda that forwards each back stack
 * entry, matching the content type a NavHost route takes.
 */
internal fun cameraScanContent(
  container: AppContainer,
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
  { entry -> CameraScannerDestination(container, navController, entry) }
