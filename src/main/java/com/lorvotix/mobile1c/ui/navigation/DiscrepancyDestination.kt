/*
 * Gets the discrepancy view model through a factory fed by the app container, then renders
 * DiscrepancyScreen with a back action tied to the nav controller. discrepanciesContent wraps this
 * as NavHost route content.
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
import com.lorvotix.mobile1c.ui.discrepancy.DiscrepancyScreen
import com.lorvotix.mobile1c.ui.discrepancy.DiscrepancyViewModel

@Composable
internal fun AnimatedContentScope.DiscrepancyDestination(
  container: AppContainer,
  navController: NavHostController,
  backStackEntry: NavBackStackEntry,
) {
  // The factory runs only when the nearest ViewModelStoreOwner has no instance yet, so
  // recomposition reuses the same view model.
  val vm: DiscrepancyViewModel = viewModel(
    factory = viewModelFactory {
      // The container goes to DiscrepancyViewModelInitializer, which serves as the creation lambda
      // the factory calls for DiscrepancyViewModel.
      initializer(DiscrepancyViewModelInitializer(container))
    },
  )
  // Back handling is handed to DiscrepancyBackAction built from the nav controller, so the screen
  // never receives the controller itself.
  DiscrepancyScreen(vm, onBack = DiscrepancyBackAction(navController))
}

/** Содержимое маршрута "discrepancies" для NavHost. */
internal fun discrepanciesContent(
  container: AppContainer,
  navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  DiscrepancyDestination(container, navController, it)
}
