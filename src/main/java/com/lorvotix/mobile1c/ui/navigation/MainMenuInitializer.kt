package com.lorvotix.mobile1c.ui.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.menu.MainMenuViewModel

/**
 * Создание MainMenuViewModel из зависимостей контейнера.
 */
internal class MainMenuInitializer(
    private val container: AppContainer,
) : (CreationExtras) -> MainMenuViewModel {
    /**
     * healthProvider and cacheRepoSync are lambdas, so the snapshot and refresh happen whenever
     * the view model calls them. The other values are read only once, here.
     */
    override fun invoke(initializer: CreationExtras): MainMenuViewModel = MainMenuViewModel(
        sessionManager = container.sessionManager,
        licenseManager = container.licenseManager,
        credentialStore = container.credentialStore,
        draftDao = container.database.draftDao(),
        defaultWarehouseId = container.defaultWarehouseId,
        healthProvider = { container.healthSnapshot() },
        versionName = container.appUpdateManager.versionName,
        cacheRepoSync = { container.refreshMasterCacheIfStale() },
    )
}
