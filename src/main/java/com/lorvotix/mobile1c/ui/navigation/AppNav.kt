/*
 * Builds the app's navigation graph as a NavHost that starts at "login" and hands each route's
 * screen content to a helper that receives the shared AppContainer and the NavHostController. The
 * login route builds its LoginViewModel from container services through a factory. After a
 * successful login it replaces itself with either the password-change screen or the menu. The two
 * operation routes carry an "op" argument, and the scan route also carries "txId". parseOp turns
 * raw op text into an OperationType, falling back to a default when the text is not a valid name.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.ui.PlaceholderScreen
import com.lorvotix.mobile1c.ui.auth.LoginScreen
import com.lorvotix.mobile1c.ui.auth.LoginViewModel

@Composable
fun AppNav(
    container: AppContainer,
    navController: NavHostController = rememberNavController(),
) {
    NavHost(navController = navController, startDestination = "login") {
        composable("login") {
            // The factory lets viewModel() pass container services into LoginViewModel's
            // constructor; the instance is kept per back-stack entry, so recomposition reuses it.
            val vm: LoginViewModel = viewModel(
                factory = viewModelFactory {
                    initializer {
                        LoginViewModel(
                            container.backend,
                            container.sessionManager,
                            container.credentialStore,
                            container.deviceCode,
                        )
                    }
                }
            )
            LoginScreen(
                viewModel = vm,
                onLoggedIn = { mustChangePassword ->
                    navController.navigate(if (mustChangePassword) "change_password" else "menu") {
                        popUpTo("login") { inclusive = true }
                    }
                },
                onActivation = { navController.navigate("activation") },
                onSettings = { navController.navigate("settings") },
            )
        }
        composable("change_password", content = changePasswordContent(container, navController))
        composable("users", content = usersContent(container, navController))
        composable("menu", content = menuContent(container, navController))
        // The route template's {op} segment is filled from the path and read back by name as the
        // "op" argument.
        composable(
            "op/{op}",
            arguments = listOf(navArgument("op", opArgumentBuilder())),
            content = opContent(container, navController),
        )
        // Both path segments must be present to match this route; the declared argument builders
        // define how each segment is typed.
        composable(
            "op/scan/{op}/{txId}",
            arguments = listOf(
                navArgument("op", opArgumentBuilder()),
                navArgument("txId", txIdArgumentBuilder()),
            ),
            content = opScanContent(container, navController),
        )
        composable("check_item", content = checkItemContent(container, navController))
        composable("search", content = searchContent(container, navController))
        composable("history", content = historyContent(container, navController))
        composable("discrepancies", content = discrepanciesContent(container, navController))
        composable("camera_scan", content = cameraScanContent(container, navController))
        composable("camera_license", content = cameraLicenseContent(container, navController))
        composable("camera_connection", content = cameraConnectionContent(container, navController))
        composable("settings", content = settingsContent(container, navController))
        composable("activation", content = activationContent(container, navController))
    }
}

/**
 * Matches the exact, case-sensitive enum name; null becomes "", and any rejected text such as ""
 * or "receipt" falls back to RECEIPT instead of throwing.
 */
internal fun parseOp(raw: String?): OperationType =
    runCatching { OperationType.valueOf(raw.orEmpty()) }.getOrDefault(OperationType.RECEIPT)

/**
 * Registers a simple route showing PlaceholderScreen with the given title, whose back action pops
 * the current entry.
 */
private fun NavGraphBuilder.placeholder(nav: NavHostController, route: String, title: String) {
    composable(route) {
        PlaceholderScreen(title = title, onBack = { nav.popBackStack() })
    }
}
