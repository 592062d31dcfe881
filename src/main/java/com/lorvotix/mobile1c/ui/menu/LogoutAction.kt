package com.lorvotix.mobile1c.ui.menu

private class LogoutAction(
    private val onLogout: () -> Unit,
) : Function0<Unit> {
    /**
     * Calls onLogout directly, with no extra checks or state.
     */
    override fun invoke() {
        onLogout()
    }
}
