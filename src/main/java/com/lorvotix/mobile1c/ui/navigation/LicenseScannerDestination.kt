/*
 * Reuses the camera scanner for license codes. It keeps the scanner hub and pop-on-back behaviour
 * of the other scanner routes but passes a prefix filter. cameraLicenseContent wraps it for a
 * NavHost route.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.scanner.CameraScannerScreen

/** Android camera scanner pre-filtered to `EAMLIC1.` QR codes. */
@Composable
internal fun AnimatedContentScope.LicenseScannerDestination(
  container: AppContainer,
  navController: NavHostController,
  backStackEntry: NavBackStackEntry,
) {
  // The filter trims first and its prefix check is case-sensitive, so "  EAMLIC1.abc" passes but
  // "eamlic1.abc" does not.
  CameraScannerScreen(
    scanner = container.scannerHub,
    onBack = { navController.popBackStack() },
    payloadFilter = { payload -> payload.trim().startsWith("EAMLIC1.") },
  )
}

internal fun cameraLicenseContent(
  container: AppContainer,
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
  { entry -> LicenseScannerDestination(container, navController, entry) }
