/*
 * Factory that builds a DiscrepancyViewModel from the app container's services.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.discrepancy.DiscrepancyViewModel

class DiscrepancyViewModelInitializer(
    private val container: AppContainer,
) : (CreationExtras) -> DiscrepancyViewModel {
    override fun invoke(extras: CreationExtras): DiscrepancyViewModel {
        return DiscrepancyViewModel(
            backend = container.backend,
            userId = container.sessionManager.current?.user?.id ?: "",
            readOnly = container.licenseManager.state.value.readOnly,
        )
    }
}
