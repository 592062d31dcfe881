package com.lorvotix.mobile1c.ui.navigation

import androidx.navigation.NavHostController
import com.lorvotix.mobile1c.ui.menu.MainMenuViewModel

/** Выход: вызывает logout у модели меню и переходит на логин, убирая меню из стека. */
internal class LogoutAction(
    private val vm: MainMenuViewModel,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        vm.logout()
        // "menu" and everything above it are popped, so back from login cannot reach the menu.
        navController.navigate("login") { popUpTo("menu") { inclusive = true } }
    }
}
