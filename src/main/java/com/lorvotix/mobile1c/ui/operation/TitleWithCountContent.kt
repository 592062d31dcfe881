/*
 * Renders the top-bar title followed by the draft-line count, and recomposes whenever the lines
 * state changes.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.lorvotix.mobile1c.core.data.db.DraftLineEntity

/** TopAppBar(title = { Text("$title · ${lines.size} поз.") }). */
internal class TitleWithCountContent(
    private val title: String,
    private val lines: State<List<DraftLineEntity>>,
) {
    @Composable
    operator fun invoke() {
        // For example, with three lines this shows the title, then "· 3 поз.".
        Text("$title · ${lines.value.size} поз.")
    }
}
