package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.backend.ItemSeries
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.scanner.Gs1DataMatrix

/** Series choice for a scanned item. */
data class SeriesPrompt(
    val item: Item,
    val barcode: String,
    /** The parsed DataMatrix, when the scan was one. */
    val marking: Gs1DataMatrix?,
    val series: List<ItemSeries>,
)
