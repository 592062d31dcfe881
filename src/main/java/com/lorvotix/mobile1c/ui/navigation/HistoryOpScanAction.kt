/*
 * Continue callback that navigates to the route string Routes.opScan builds from op and txId.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

class HistoryOpScanAction(
    private val navController: NavHostController,
) : (String, String) -> Unit {
    override fun invoke(op: String, txId: String) {
        navController.navigate(Routes.opScan(op, txId))
    }
}
