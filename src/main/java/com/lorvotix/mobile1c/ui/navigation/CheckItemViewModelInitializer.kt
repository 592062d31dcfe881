/*
 * Acts as the initializer lambda that builds CheckItemViewModel from services held in the
 * AppContainer, ignoring the CreationExtras it receives.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.lifecycle.viewmodel.CreationExtras

import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.item.CheckItemViewModel

internal class CheckItemViewModelInitializer(
    private val container: AppContainer,
) : (CreationExtras) -> CheckItemViewModel {
    /**
     * The license state's value is read once here, so the readOnly flag the view model gets is a
     * snapshot taken at creation time.
     */
    override fun invoke(extras: CreationExtras): CheckItemViewModel = CheckItemViewModel(
        container.backend,
        container.scannerHub,
        container.feedback,
        container.sessionManager,
        container.licenseManager.state.value.readOnly,
        container.defaultWarehouseId,
    )
}
