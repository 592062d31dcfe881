/*
 * Turns a NavHostController into a (String) -> Unit that navigates to the given route.
 */
package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController

/** Переход по строковому маршруту. */
internal class RouteNavigator(
    private val navController: NavHostController,
) : (String) -> Unit {
    override fun invoke(route: String) {
        navController.navigate(route)
    }
}
