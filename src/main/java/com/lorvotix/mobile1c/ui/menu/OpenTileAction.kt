package com.lorvotix.mobile1c.ui.menu

internal class OpenTileAction(
    private val onOpen: (String) -> Unit,
    private val unlocked: Boolean,
    private val tile: MenuTile,
) : Function0<Unit> {
    override fun invoke() {
        // Locked tiles always open the activation route instead of their own.
        onOpen(if (unlocked) tile.route else "activation")
    }
}
