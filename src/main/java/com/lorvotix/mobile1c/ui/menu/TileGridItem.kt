package com.lorvotix.mobile1c.ui.menu

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class TileGridItem(
    private val items: List<Any?>,
    private val onOpen: (String) -> Unit,
    private val license: State<LicenseState>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C461@19441L22:LazyGridDsl.kt#7791vq")
        // Skips recomposition when both scope and index are unchanged.
        var dirty = changed
        // Record whether scope changed only when the caller left that unknown.
        if ((changed and 0xe) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only when the checked inputs are unchanged and the composer allows skipping.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:461)",
                )
            }
            // The cast assumes every item in this grid is a MenuTile.
            val tile = items[index] as MenuTile
            // Each start group needs its matching end group, or composition state goes out of
            // step.
            composer.startReplaceableGroup(1853406208)
            val unlocked = isUnlocked(tile, license.value)
            val locked = !unlocked
            composer.startReplaceableGroup(-2018419740)
            // Rebuild the click action when the callback, lock state or tile changes, so clicks
            // never use a stale lock state.
            val invalid = composer.changed(onOpen) or composer.changed(unlocked) or composer.changed(tile)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on first composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = OpenTileAction(onOpen, unlocked, tile)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            MenuTileCard(tile, locked, onClick as () -> Unit, composer, 0, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
