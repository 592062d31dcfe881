package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.auth.ChangePasswordScreen
import com.lorvotix.mobile1c.ui.auth.ChangePasswordViewModel

/**
 * Экран смены пароля.
 */
internal class ChangePasswordRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() keeps one instance per back stack entry, and the factory runs only when none
        // exists yet, so recomposition reuses the same ChangePasswordViewModel.
        val vm: ChangePasswordViewModel = viewModel(
            factory = viewModelFactory {
                initializer { ChangePasswordViewModel(container.backend, container.credentialStore) }
            },
        )
        // Login is already gone from the stack; going to the menu pops this screen, so back from
        // the menu leaves the app instead of reopening it.
        ChangePasswordScreen(
            vm = vm,
            onNavigateToMenu = { navController.navigate("menu", ChangePasswordNavOptions) },
        )
    }
}

/** The "change_password" route's content. */
internal fun changePasswordContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    val content = ChangePasswordRoute(container, navController)
    return { entry -> content.invoke(this, entry) }
}
