package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.menu.MainMenuScreen
import com.lorvotix.mobile1c.ui.menu.MainMenuViewModel

/**
 * Создание MainMenuViewModel из зависимостей контейнера.
 */
internal class MainMenuInitializer(
    private val container: AppContainer,
) : (CreationExtras) -> MainMenuViewModel {
    /**
     * healthCheck and cacheRefresh are lambdas, so the snapshot and refresh happen whenever
     * the view model calls them. The other values are read only once, here.
     */
    override fun invoke(extras: CreationExtras): MainMenuViewModel = MainMenuViewModel(
        sessionManager = container.sessionManager,
        licenseManager = container.licenseManager,
        credentialStore = container.credentialStore,
        draftDao = container.database.draftDao(),
        workingWarehouseId = container.defaultWarehouseId,
        healthCheck = { container.healthSnapshot() },
        appVersionName = container.appUpdateManager.versionName,
        cacheRefresh = { container.refreshMasterCacheIfStale() },
    )
}

/** Главное меню: модель из контейнера, переходы по маршрутам плиток, выход на логин. */
internal fun menuContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val vm: MainMenuViewModel = viewModel(
        factory = viewModelFactory { initializer(MainMenuInitializer(container)) },
    )
    MainMenuScreen(vm, onOpen = RouteNavigator(navController), onLogout = LogoutAction(vm, navController))
}
