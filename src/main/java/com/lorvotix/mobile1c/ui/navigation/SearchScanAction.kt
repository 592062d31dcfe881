/*
 * Camera callback for the search screen that navigates to the literal route "camera_scan".
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

class SearchScanAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("camera_scan")
    }
}
