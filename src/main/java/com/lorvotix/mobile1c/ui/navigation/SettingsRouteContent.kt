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
        // viewModel() keys by type in the current ViewModelStoreOwner, which under NavHost is the
        // back stack entry. The factory therefore runs only when this entry has no
        // SettingsViewModel yet, and the instance survives recomposition and configuration change.
        val settingsVm: SettingsViewModel =
            viewModel(
                factory =
                    viewModelFactory {
                        initializer {
                            // Plain values, including settingsSaveHandler(), are read once at
                            // creation. The provider lambdas read license state and the session on
                            // every call, so later changes are seen. With no session the warehouse
                            // list is empty, not null.
                            SettingsViewModel(
                                settings = container.settings,
                                scannerHub = container.scannerHub,
                                masterDataImporter = container,
                                settingsSaveHandler = container.settingsSaveHandler(),
                                connectionDiagnoser = { draft -> container.diagnose(draft) },
                                refreshMasterCache = { container.refreshMasterCache() },
                                systemSummary = { container.systemSummary() },
                                appUpdateManager = container.appUpdateManager,
                                deviceCode = container.deviceCode,
                                updatesUntilProvider = {
                                    container.licenseManager.state.value.updatesUntil
                                },
                                sessionWarehousesProvider = {
                                    container.sessionManager.current?.warehouses.orEmpty()
                                },
                            )
                        }
                    },
            )

        SettingsScreen(
            viewModel = settingsVm,
            onNavigateToConnectivity = {
                navController.navigate(AppDestinations.CONNECTIVITY)
            },
            onNavigateToSync = {
                navController.navigate(AppDestinations.EDIT_SYNC)
            },
            onNavigateToAbout = {
                navController.navigate(AppDestinations.ABOUT)
            },
            onNavigateToActivation = {
                navController.navigate(AppDestinations.ACTIVATION)
            },
        )
    }
}
