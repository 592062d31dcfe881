package com.lorvotix.mobile1c.ui.menu

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
