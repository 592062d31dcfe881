/*
 * Reuses the camera scanner for connection links. It keeps the same scanner hub and pop-on-back as
 * the plain scanner route, but adds a filter that accepts only payloads with the connection
 * prefix. cameraConnectionContent adapts it to a NavHost route.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.scanner.CameraScannerScreen

@Composable
internal fun AnimatedContentScope.DeepLinkScannerDestination(
  container: AppContainer,
  navController: NavHostController,
  backStackEntry: NavBackStackEntry,
) {
  CameraScannerScreen(
    scanner = container.scannerHub,
    onBack = { navController.popBackStack() },
    payloadFilter = { payload -> payload.trim().startsWith("lorvotix://connect/") },
  )
}

internal fun cameraConnectionContent(
  container: AppContainer,
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
  { entry -> DeepLinkScannerDestination(container, navController, entry) }
