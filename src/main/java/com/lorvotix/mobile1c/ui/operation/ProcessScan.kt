package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.scanner.Gs1DataMatrix

/** Обработка скана: GS1-парсинг (с опц. цепочкой фолбэка) → lookup → гейты → серия → commit. */
private suspend fun OperationScanViewModel.processScan(raw: String, wh: String) {
    // Null means the code is not GS1; the raw string is then looked up once as a plain barcode.
    val gs1 = Gs1DataMatrix.parse(raw)
    val lookup: Result<Item?> = if (gs1 == null) {
        backend.getItemByBarcode(raw, wh)
    } else {
        // Candidates are tried in order, stopping at the first failure or found item. With no
        // candidates the result stays success(null), which is handled as not found.
        var result: Result<Item?> = Result.success(null)
        for (candidate in gs1.lookupBarcodes) {
            result = backend.getItemByBarcode(candidate, wh)
            if (result.isFailure || result.getOrNull() != null) break
        }
        result
    }

    // A backend failure returns before the not-found branch, so a communication error never offers
    // item creation.
    lookup.exceptionOrNull()?.let { error ->
        feedbackPlayer.error()
        setFeedback(ScanFeedback(error.message ?: "Ошибка связи с 1С", isError = true))
        return
    }

    val item = lookup.getOrNull()
    if (item == null) {
        feedbackPlayer.error()
        setFeedback(ScanFeedback("Не найдено: $raw", isError = true))
        // Авто-создание — только если итемы в 1С можно создавать (capability), GS1 не распознан,
        // и НЕ строгий план (strictPlanControl) — тот только принимает план, не создаёт.
        setUnknownBarcode(
            if (canCreateItems && gs1 == null && !strictPlanControl) raw else null,
        )
        return
    }
    setUnknownBarcode(null)

    // «Переоценка»: сразу диалог новой цены — без серии/марки и накопления в позицию.
    if (operationType == OperationType.PRICE_CHANGE) {
        feedbackPlayer.success()
        setPricePrompt(PricePrompt(item, raw, item.price))
        return
    }

    // A marked item needs a GS1 code; a plain barcode is refused before the plan and series
    // checks.
    if (item.requiresMarking && gs1 == null) {
        feedbackPlayer.error()
        setFeedback(
            ScanFeedback("Для маркированного товара нужен код DataMatrix, обычный штрихкод не принят", isError = true),
        )
        return
    }

    // Локальный контроль плана (строгий режим): товара не в плане или превышение — отказ до серии.
    if (strictPlanControl) {
        planScanViolation(lines.value, item, raw)?.let { message ->
            feedbackPlayer.error()
            setFeedback(ScanFeedback(message, isError = true))
            return
        }
    }

    // Barcode collection never asks for a series, even for items that use them.
    val needsSeries = item.usesSeries && operationType != OperationType.BARCODE_COLLECT
    if (!needsSeries) {
        commitScan(item, raw, gs1, seriesId = null, seriesName = null)
        return
    }

    // A failed series request counts as an empty list, so the scan is committed without a series.
    val seriesList = backend.getItemSeries(item.id).getOrElse { emptyList() }
    if (seriesList.isNotEmpty()) {
        feedbackPlayer.success()
        setSeriesPrompt(SeriesPrompt(item, raw, gs1, seriesList))
    } else {
        commitScan(item, raw, gs1, seriesId = null, seriesName = null)
    }
}
