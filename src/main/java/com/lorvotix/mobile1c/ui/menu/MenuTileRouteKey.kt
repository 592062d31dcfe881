package com.lorvotix.mobile1c.ui.menu

/**
 * Lazy grid keys must be unique, so tiles sharing a route collide.
 */
private object MenuTileRouteKey : Function1<MenuTile, Any?> {
    override fun invoke(tile: MenuTile): Any? = tile.route
}
