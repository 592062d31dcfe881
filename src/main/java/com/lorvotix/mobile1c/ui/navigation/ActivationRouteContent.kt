/*
 * Builds the composable body for the activation route. activationContent makes one
 * ActivationRouteContent that holds the app container and nav controller, and returns a lambda the
 * navigation host calls for each back stack entry. On each call, invoke gets an
 * ActivationViewModel wired from the container's license, scanner, activation client and settings
 * services. It then renders ActivationScreen, where scanning a QR code pushes the camera_license
 * route.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.license.ActivationScreen
import com.lorvotix.mobile1c.ui.license.ActivationViewModel

private class ActivationRouteContent(
    private val container: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // With no owner given, viewModel uses the current view model store owner, which inside a
        // NavHost is the back stack entry, so recomposition returns the stored instance and the
        // factory runs only when none exists yet.
        val activationVm: ActivationViewModel =
            viewModel(
                factory =
                    viewModelFactory {
                        initializer {
                            // The container's services are read once, when the view model is
                            // created, and are kept for that instance's lifetime.
                            ActivationViewModel(
                                licenseManager = container.licenseManager,
                                scannerHub = container.scannerHub,
                                activationClient = container.licenseActivationClient,
                                settings = container.settings,
                            )
                        }
                    },
            )

        // Back and a done activation both pop rather than navigate. When opened from settings, this
        // returns to the existing settings entry and its view model instead of stacking a second copy.
        ActivationScreen(
            viewModel = activationVm,
            onBack = { navController.popBackStack() },
            onScanQr = {
                navController.navigate("camera_license")
            },
            onActivated = {
                navController.popBackStack()
            },
        )
    }
}

/** The "activation" route's content. */
internal fun activationContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    // This instance is created once per activationContent call, not once per composition, and
    // every composition of the route shares it.
    val content = ActivationRouteContent(container, navController)
    // The lambda's receiver is the AnimatedContentScope, passed on explicitly as the scope
    // argument.
    return { entry -> content.invoke(this, entry) }
}
