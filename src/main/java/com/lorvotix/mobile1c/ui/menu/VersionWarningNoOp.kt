package com.lorvotix.mobile1c.ui.menu

private object VersionWarningNoOp : Function0<Unit> {
    /**
     * Has no effect when invoked.
     */
    override fun invoke() = Unit
}
