/*
 * Supplies the settings route's composable body. settingsContent creates one SettingsRouteContent
 * and returns a lambda that renders it with the current scope and back stack entry. Rendering gets
 * a SettingsViewModel built from the container's services and passes SettingsScreen action objects
 * for back, connection QR scanning and opening activation. Because the activation route pops
 * rather than navigates when it finishes, returning from it reuses this entry and its view model.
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
import com.lorvotix.mobile1c.ui.settings.SettingsScreen
import com.lorvotix.mobile1c.ui.settings.SettingsViewModel

private class SettingsRouteContent(
    private val container: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The view model is stored on the back stack entry, so the factory below runs only the
        // first time this entry is composed.
        val settingsVm: SettingsViewModel =
            viewModel(
                factory =
                    viewModelFactory {
                        // The container itself is passed as masterDataImporter, so it has to
                        // implement that type. The diagnostics, cacheDownloader and systemSummary
                        // lambdas call the container each time they are invoked, so they return
                        // fresh results instead of values captured at creation.
                        initializer {
                            // Plain values, including the session's warehouses, are read once at
                            // creation. The updatesUntil lambda reads license state on every call,
                            // so later changes are seen. With no session the warehouse list is
                            // empty, not null.
                            SettingsViewModel(
                                settings = container.settings,
                                scannerHub = container.scannerHub,
                                masterDataImporter = container,
                                serverHealth = ServerHealthCheck(container),
                                diagnostics = { draft -> container.diagnose(draft) },
                                cacheDownloader = { container.refreshMasterCache() },
                                systemSummary = { container.systemSummary() },
                                updates = container.appUpdateManager,
                                deviceCode = container.deviceCode,
                                updatesUntil = {
                                    container.licenseManager.state.value.updatesUntil
                                },
                                warehouses = container.sessionManager.current?.warehouses.orEmpty(),
                            )
                        }
                    },
            )

        // New action objects are built on every recomposition. Each one wraps navController, and
        // the back action also gets the container.
        SettingsScreen(
            viewModel = settingsVm,
            onBack = LoginOrPopBackAction(container, navController),
            onScanConnectionQr = NavigateToCameraConnectionAction(navController),
            onActivation = NavigateToActivationAction(navController),
        )
    }
}

/** The "settings" route's content: settings reached from login or from the menu. */
internal fun settingsContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    // One instance per settingsContent call, shared by every composition of the route.
    val content = SettingsRouteContent(container, navController)
    return { entry -> content.invoke(this, entry) }
}
