package com.lorvotix.mobile1c.ui.menu

private class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a grid index to its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
