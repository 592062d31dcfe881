/*
 * Shows the scan screen for one navigation entry. It reads the "op" and "txId" arguments and gets
 * a scan view model keyed by txId, built through operationScanInitializer with the app container.
 * It then passes that model, the container's keyboard wedge and hardware actions, and navigation
 * callbacks to OperationScanScreen.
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
import com.lorvotix.mobile1c.ui.operation.OperationScanScreen
import com.lorvotix.mobile1c.ui.operation.OperationScanViewModel
import com.lorvotix.mobile1c.ui.operation.metaFor

internal class OperationScanDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val op = parseOp(backStackEntry.arguments?.getString("op"))
        // Ключ ViewModel зависит только от txId: пока txId тот же, используется тот же экземпляр.
        val txId = backStackEntry.arguments?.getString("txId") ?: ""
        // The key joins "scan_" and txId, so txId "42" gives "scan_42". The factory runs only when
        // no model is already stored under that key.
        val scanVM: OperationScanViewModel = viewModel(
            key = "scan_$txId",
            factory = viewModelFactory {
                initializer { operationScanInitializer(txId, container) }
            },
        )
        OperationScanScreen(
            pageTitle = metaFor(op).let { "${it.emoji} ${it.label}" },
            viewModel = scanVM,
            keyboardWedge = container.keyboardWedge,
            hardwareActions = container.hardwareActions,
            onBackPressed = scanBackAction(navController),
            onOpenCamera = scanCameraAction(navController),
            onFinished = scanFinishedAction(navController),
        )
    }
}
