/*
 * Wires the search screen into navigation: searchContent creates one SearchRoute and returns a
 * NavHost content lambda that calls its invoke. invoke gets a SearchViewModel from the current
 * view-model store and passes it to SearchScreen with the keyboard wedge, a camera-scan callback
 * and a back callback.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.item.SearchScreen
import com.lorvotix.mobile1c.ui.item.SearchViewModel

/**
 * Маршрут экрана поиска позиций.
 */
class SearchRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val vm: SearchViewModel = viewModel(initializer = SearchViewModelInitializer(container))
        SearchScreen(
            viewModel = vm,
            keyboardWedge = container.keyboardWedge,
            onOpenCamera = SearchScanAction(navController),
            onBack = SearchBackAction(navController),
        )
    }
}

/** Содержимое маршрута "search" для NavHost. */
internal fun searchContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    val route = SearchRoute(container, navController)
    // with(route) supplies the dispatch receiver for the member extension invoke, and the lambda's
    // own receiver is the AnimatedContentScope.
    return { with(route) { invoke(it) } }
}
