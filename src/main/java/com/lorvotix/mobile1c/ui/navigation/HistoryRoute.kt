/*
 * Wires the history screen into navigation: historyContent creates one HistoryRoute and returns a
 * NavHost content lambda that calls its invoke. invoke gets a HistoryViewModel from the current
 * view-model store and gives HistoryScreen a continue callback and a back callback.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.history.HistoryScreen
import com.lorvotix.mobile1c.ui.history.HistoryViewModel

/** Маршрут экрана «История». */
class HistoryRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The initializer runs only when the store has no HistoryViewModel yet, so canExport is
        // fixed when the view model is created.
        val vm: HistoryViewModel = viewModel(initializer = HistoryViewModelInitializer(container))
        HistoryScreen(
            viewModel = vm,
            onContinue = HistoryOpScanAction(navController),
            onBack = HistoryBackAction(navController),
        )
    }
}

/** Содержимое маршрута «history» для NavHost. */
fun historyContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    val route = HistoryRoute(container, navController)
    return { entry -> with(route) { invoke(entry) } }
}
