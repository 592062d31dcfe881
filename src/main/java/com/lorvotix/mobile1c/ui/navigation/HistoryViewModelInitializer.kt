/*
 * Factory that builds a HistoryViewModel from the container's draft DAO and exporter.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.ui.history.HistoryViewModel

class HistoryViewModelInitializer(
    private val container: AppContainer,
) : (CreationExtras) -> HistoryViewModel {
    override fun invoke(extras: CreationExtras): HistoryViewModel {
        return HistoryViewModel(
            draftDao = container.database.draftDao(),
            exporter = container.draftExporter,
            canExport = container.sessionManager.current?.user?.canManageSettings == true,
        )
    }
}
