/*
 * Supplies the content of the "users" NavHost destination. usersContent builds one UsersRoute from
 * the container and controller, then returns a lambda that passes its AnimatedContentScope
 * receiver and back-stack entry on. Each composition gets a UsersViewModel backed by the
 * container's backend and shows UsersScreen, whose back action pops the stack.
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
import com.lorvotix.mobile1c.ui.users.UsersScreen
import com.lorvotix.mobile1c.ui.users.UsersViewModel

/**
 * Экран списка пользователей; «назад» возвращает на предыдущий экран.
 */
internal class UsersRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel keys the model to the current back-stack entry, so the factory runs only the
        // first time it is needed.
        val vm: UsersViewModel = viewModel(
            factory = viewModelFactory {
                initializer { UsersViewModel(container.backend) }
            },
        )
        UsersScreen(vm = vm, onBack = { navController.popBackStack() })
    }
}

/** Содержимое маршрута "users" для NavHost. */
internal fun usersContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    val route = UsersRoute(container, navController)
    return { route(this, it) }
}
