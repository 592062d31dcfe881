/*
 * Factory that builds a SearchViewModel from the container's backend, session manager, scanner hub
 * and feedback player.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.item.SearchViewModel

class SearchViewModelInitializer(
    private val container: AppContainer,
) : (CreationExtras) -> SearchViewModel {
    override fun invoke(extras: CreationExtras): SearchViewModel {
        return SearchViewModel(
            backend = container.backend,
            sessionManager = container.sessionManager,
            scannerHub = container.scannerHub,
            feedbackPlayer = container.feedback,
            readOnly = container.licenseManager.state.value.readOnly,
            workingWarehouseId = container.defaultWarehouseId,
        )
    }
}
