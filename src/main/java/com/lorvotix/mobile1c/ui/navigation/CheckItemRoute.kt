/*
 * Wires the check-item screen into navigation: checkItemContent creates one CheckItemRoute and
 * returns a NavHost content lambda that calls its invoke. invoke gets a CheckItemViewModel from
 * the current view-model store and passes it to CheckItemScreen along with the keyboard wedge and
 * two navigation callbacks.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.item.CheckItemScreen
import com.lorvotix.mobile1c.ui.item.CheckItemViewModel

/**
 * Маршрут экрана проверки позиции.
 */
class CheckItemRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // License read-only state is fixed when this instance is built.
        val vm: CheckItemViewModel = viewModel(initializer = CheckItemViewModelInitializer(container))
        CheckItemScreen(
            viewModel = vm,
            keyboardWedge = container.keyboardWedge,
            onOpenCamera = CheckItemScanAction(navController),
            onBack = CheckItemBackAction(navController),
        )
    }
}

/** Содержимое маршрута "check_item" для NavHost. */
internal fun checkItemContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    val route = CheckItemRoute(container, navController)
    // with(route) supplies the dispatch receiver that the member extension invoke needs, and the
    // lambda's own receiver supplies the AnimatedContentScope.
    return { with(route) { invoke(it) } }
}
