/*
 * Builds the rows of a lazy list of item series, with one tappable row per series that hands the
 * tapped series to onPick. Because the class implements (LazyListScope) -> Unit, an instance can
 * be passed wherever list content is expected.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvotix.mobile1c.core.backend.ItemSeries

internal class SeriesItems(private val series: List<ItemSeries>, private val onPick: (ItemSeries) -> Unit) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Rows are keyed by series number, so numbers must be unique within the list, since
        // Compose rejects duplicate keys. The null content type puts every row in one type.
        return lazyListScope.items(series.size, key = { index -> series[index].number }, contentType = { index -> null }, itemContent = { index ->
            val item = series[index]
            Column(modifier = Modifier.fillMaxWidth().clickable { onPick(item) }.padding(vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(item.number, fontWeight = FontWeight.Medium)
                // The expiry line appears only for a non-blank date, so a series without one shows
                // just its number.
                if (item.expiryDate.isNotBlank()) Text("годен до ${item.expiryDate}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            }
            HorizontalDivider()
        })
    }
}
