package com.lorvotix.mobile1c.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvotix.mobile1c.core.di.AppContainer
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.ui.operation.OperationScanViewModel
import com.lorvotix.mobile1c.ui.operation.OperationSetupScreen
import com.lorvotix.mobile1c.ui.operation.OperationSetupViewModel

/** {op}: код операции строкой (читается через getString). */
internal fun opArgumentBuilder(): NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

/** {txId}: id транзакции черновика строкой. */
internal fun txIdArgumentBuilder(): NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

/** Маршрут op/{op}: настройка операции; старт открывает сканирование созданного черновика. */
internal fun opContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val op = parseOp(entry.arguments?.getString("op"))
    val vm: OperationSetupViewModel = viewModel(
        key = "setup_${op.name}",
        factory = viewModelFactory {
            initializer {
                OperationSetupViewModel(
                    op,
                    container.sessionManager,
                    container.backend,
                    container.draftRepository,
                    container.defaultWarehouseId,
                )
            }
        },
    )
    OperationSetupScreen(
        viewModel = vm,
        onStarted = { txId ->
            // Настройка уходит со стека: «назад» со сканирования ведёт в меню, а не к новому старту.
            navController.navigate(Routes.opScan(op.name, txId)) {
                popUpTo(Routes.OP_SETUP) { inclusive = true }
            }
        },
        onBack = PopBackStackAction(navController),
    )
}

/** Маршрут op/scan/{op}/{txId}. */
internal fun opScanContent(
    container: AppContainer,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    val destination = OperationScanDestination(container, navController)
    return { entry -> with(destination) { invoke(entry) } }
}

/** Создание view model сканирования; создание товаров — как в поиске/проверке товара. */
internal fun operationScanInitializer(txId: String, container: AppContainer): OperationScanViewModel =
    OperationScanViewModel(
        txId = txId,
        backend = container.backend,
        repo = container.draftRepository,
        scannerHub = container.scannerHub,
        deviceCode = container.deviceCode,
        feedbackPlayer = container.feedback,
        appContext = container.appContext,
        settings = container.settings,
        canCreateItems = container.sessionManager.current?.canDo(OperationType.ITEM_CREATE) == true &&
            !container.licenseManager.state.value.readOnly,
    )

/** «Назад» со сканирования. */
internal fun scanBackAction(navController: NavHostController): () -> Unit = PopBackStackAction(navController)

/** Камера: скан уходит в ScannerHub, который слушает экран сканирования. */
internal fun scanCameraAction(navController: NavHostController): () -> Unit = { navController.navigate(Routes.CAMERA_SCAN) }

/** Документ проведён: возврат в меню. */
internal fun scanFinishedAction(navController: NavHostController): () -> Unit = {
    navController.popBackStack(Routes.MENU, inclusive = false)
}
