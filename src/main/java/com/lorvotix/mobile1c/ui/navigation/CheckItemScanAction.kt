/*
 * A () -> Unit callback that pushes the camera_scan route on top of the current back stack.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

internal class CheckItemScanAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("camera_scan")
    }
}
