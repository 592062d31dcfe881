package com.lorvotix.mobile1c.ui.menu

private object ItemNoKey : Function1<Any?, Any?> {
    /**
     * A null key makes the grid key items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
