/*
 * Drives the scanning screen for one draft warehouse operation. Scanner events and manual input go
 * through processScan, which parses GS1 data, looks up the item on the backend and applies gates:
 * price change, marking, strict plan control and series choice. A scan is then written to the
 * draft repository by commitScan. Pending price, series and item-creation prompts hold a scan in
 * Compose state until the user confirms. finish and finishWithDiscrepancy validate the lines
 * before send, which rechecks the plan with 1С, submits the draft and records its status, or
 * queues a background retry on failure.
 */
package com.lorvotix.mobile1c.ui.operation

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.CreateItemRequest
import com.lorvotix.mobile1c.core.backend.ItemSeries
import com.lorvotix.mobile1c.core.backend.OperationBackend
import com.lorvotix.mobile1c.core.backend.OperationResult
import com.lorvotix.mobile1c.core.data.db.DraftLineEntity
import com.lorvotix.mobile1c.core.data.repo.DraftRepository
import com.lorvotix.mobile1c.core.data.repo.DuplicateMarkingCodeException
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import com.lorvotix.mobile1c.core.feedback.Feedback
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationFeatures
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.scanner.Gs1DataMatrix
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import com.lorvotix.mobile1c.core.sync.OperationRetryWorker
import java.io.File
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Items can only be created through the create dialog when canCreateItems is true, and it defaults
 * to false.
 */
class OperationScanViewModel(
    private val txId: String,
    private val backend: OperationBackend,
    private val repo: DraftRepository,
    private val scannerHub: ScannerHub,
    private val deviceCode: String,
    private val feedbackPlayer: Feedback,
    private val appContext: Context,
    private val settings: SettingsStore,
    private val canCreateItems: Boolean = false,
) : ViewModel() {
    /**
     * The operation type, warehouse and document fields stay null until init reads the stored
     * operation. An operation string that is not a known OperationType leaves the type null, so
     * every type-specific branch is skipped.
     */
    private var operationType: OperationType? = null
    private var warehouseId: String? = null
    private var documentId: String? = null
    /** Операция создана на основании документа 1С. */
    private var hasBaseDocument = false
    /**
     * This is true only when the operation has a base document and the strict plan control setting
     * is on.
     */
    private var strictPlanControl = false

    /**
     * The value is an empty list until the repository emits, so code that reads lines.value sees
     * no lines before then.
     */
    val lines = repo.observeLines(txId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Фото транзакции. */
    val photos = repo.observePhotos(txId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    var manualInput by mutableStateOf("")
        private set

    var feedback by mutableStateOf<ScanFeedback?>(null)
        private set

    var finishing by mutableStateOf(false)
        private set

    /**
     * The placeholder is shown first, then replaced by the warehouse id, and then by the warehouse
     * name once the backend lookup finds it.
     */
    var warehouseLabel by mutableStateOf("Склад загружается…")
        private set

    /**
     * The stock difference is shown only for inventory operations, and only when blind inventory
     * has not hidden the stock.
     */
    var showInventoryDifference by mutableStateOf(false)
        private set

    var hideStock by mutableStateOf(false)
        private set

    /** Подтверждение проведения при расхождении факт/план. */
    var discrepancyConfirmationRequired by mutableStateOf(false)
        private set

    /** Уведомление: в 1С изменили задание — план перезалит. */
    var planRefreshedNotice by mutableStateOf<String?>(null)
        private set

    fun dismissPlanRefreshedNotice() { planRefreshedNotice = null }

    /** Файл для нового фото транзакции. */
    fun newPhotoFile(): File {
        // Each transaction keeps its photos in its own folder under the app's files directory, and
        // mkdirs creates that folder if needed.
        val dir = File(appContext.filesDir, "photos/$txId").apply { mkdirs() }
        // The name joins the current time in milliseconds and the current photo count, so with two
        // photos stored the name ends in "_2.jpg".
        return File(dir, "${System.currentTimeMillis()}_${photos.value.size}.jpg")
    }

    fun addPhoto(path: String, lineId: Long?) {
        viewModelScope.launch { repo.addPhoto(txId, path, lineId) }
    }

    fun deletePhoto(photoId: Long) {
        viewModelScope.launch { repo.deletePhoto(txId, photoId) }
    }

    /** Возможности сервера ∩ локальные тумблеры пользователя. */
    var features by mutableStateOf(OperationFeatures())
        private set

    /**
     * If fetching entitlements fails, the default features are used. Line comments and packages
     * need both the server flag and the local toggle, while photos and reasons follow the server
     * alone. The arguments are passed by position, so their order must match the OperationFeatures
     * constructor.
     */
    private suspend fun loadFeatures() {
        val server = backend.getEntitlements().getOrNull()?.features
            ?: OperationFeatures()
        features = OperationFeatures(
            server.lineComments && settings.uiLineCommentsEnabled.first(),
            server.photos,
            server.reasons,
            server.packages && settings.uiPackagesEnabled.first(),
        )
    }

    /** Комментарий к строке транзакции. */
    fun setLineComment(lineId: Long, comment: String?) {
        viewModelScope.launch { repo.setLineComment(txId, lineId, comment) }
    }

    /** Запрос цены для отсканированного товара. */
    var pricePrompt by mutableStateOf<PricePrompt?>(null)
        private set
    /** Товар неизвестен 1С: предложить создать карточку по этому штрихкоду. */
    var unknownBarcode by mutableStateOf<String?>(null)
        private set
    var showCreateDialog by mutableStateOf(false)
        private set
    var createItemError by mutableStateOf<String?>(null)
        private set
    var creatingItem by mutableStateOf(false)
        private set

    /** Выбор серии для отсканированного товара. */
    var seriesPrompt by mutableStateOf<SeriesPrompt?>(null)
        private set

    /**
     * The scan is added to the draft and a status message is set. Series values come from the
     * series prompt, or are null when the item has no series.
     */
    private suspend fun commitScan(
        item: Item,
        raw: String,
        marking: Gs1DataMatrix?,
        seriesId: String?,
        seriesNumber: String?,
    ) {
        val added = try {
            repo.addScan(txId, item, raw, marking?.raw, seriesId, seriesNumber)
        } catch (e: DuplicateMarkingCodeException) {
            feedbackPlayer.error()
            feedback = ScanFeedback("Этот код маркировки уже отсканирован", true)
            return
        }
        feedbackPlayer.success()
        val seriesTag = seriesNumber?.let { " · серия $it" }.orEmpty()
        // Going over the plan takes priority and is flagged as an error even though the scan was
        // saved. For example, a quantity of 6 against a plan of 5 reports an overrun. Marked scans
        // show the quantity as a whole number of marks.
        feedback = if (added.qtyPlan != null && added.qty > added.qtyPlan) {
            ScanFeedback(
                "Превышен план: ${item.name} (${added.qty}/${added.qtyPlan})$seriesTag",
                true,
            )
        } else if (marking != null) {
            ScanFeedback(
                "DataMatrix принят · ${item.name} · марок: ${added.qty.toLong()}$seriesTag",
                false,
            )
        } else {
            ScanFeedback("${item.name}: ${added.qty} ${item.unit}$seriesTag", false)
        }
    }

    init {
        // Scanner events are collected in the same coroutine, after the operation has loaded.
        // Hardware scans are therefore handled only once the operation fields and the warehouse
        // name lookup are done.
        viewModelScope.launch {
            repo.getOperation(txId)?.let { operation ->
                warehouseId = operation.warehouseId
                warehouseLabel = operation.warehouseId
                operationType = operation.operation.let { runCatching { OperationType.valueOf(it) }.getOrNull() }
                hasBaseDocument = !operation.documentId.isNullOrBlank()
                documentId = operation.documentId
                // Blind inventory hides stock only for inventory operations, and only when the
                // setting is on.
                hideStock = operationType == OperationType.INVENTORY &&
                    settings.blindInventoryEnabled.first()
                showInventoryDifference = operationType == OperationType.INVENTORY && !hideStock
                strictPlanControl = hasBaseDocument && settings.strictPlanControlEnabled.first()
                // If the warehouse list fails to load or has no matching id, the label keeps
                // showing the warehouse id.
                backend.getWarehouses().getOrNull()
                    ?.firstOrNull { it.id == operation.warehouseId }
                    ?.let { warehouseLabel = it.name }
            }
            scannerHub.events.collect { event -> onScan(event.raw) }
        }
        // Features load in parallel with the operation, so features keeps its default value until
        // the entitlements request returns.
        viewModelScope.launch { loadFeatures() }
    }

    fun onManualInputChange(input: String) {
        manualInput = input
    }

    fun submitManual() {
        val value = manualInput.trim()
        if (value.isEmpty()) return
        manualInput = ""
        onScan(value)
    }

    private fun onScan(raw: String) {
        // A scan is dropped without any message while the warehouse id is still unknown.
        val warehouseId = warehouseId ?: return
        // Each scan runs in its own coroutine, so quick scans can overlap while their backend
        // lookups are in progress.
        viewModelScope.launch { processScan(raw.trim(), warehouseId) }
    }

    /** Обработка скана: GS1-парсинг (с опц. цепочкой фолбэка) → lookup → гейты → серия → commit. */
    private suspend fun processScan(raw: String, wh: String) {
        val gs1 = Gs1DataMatrix.parse(raw)
        // A plain barcode is looked up once. For GS1 data, each candidate barcode is tried in
        // order until one finds an item or a request fails. If no candidate finds anything, or
        // there are no candidates, the result is success with a null item.
        val lookup: Result<Item?> = if (gs1 == null) {
            backend.getItemByBarcode(raw, wh)
        } else {
            var result: Result<Item?> = Result.success(null)
            for (candidate in gs1.lookupBarcodes) {
                result = backend.getItemByBarcode(candidate, wh)
                if (result.isFailure || result.getOrNull() != null) break
            }
            result
        }

        lookup.exceptionOrNull()?.let { error ->
            feedbackPlayer.error()
            feedback = ScanFeedback(error.message ?: "Ошибка связи с 1С", isError = true)
            return
        }

        val item = lookup.getOrNull()
        if (item == null) {
            feedbackPlayer.error()
            feedback = ScanFeedback("Не найдено: $raw", isError = true)
            // Авто-создание — только если итемы в 1С можно создавать (capability), GS1 не распознан,
            // и НЕ строгий план (strictPlanControl) — тот только принимает план, не создаёт.
            unknownBarcode =
                if (canCreateItems && gs1 == null && !strictPlanControl) raw else null
            return
        }
        unknownBarcode = null

        // «Переоценка»: сразу диалог новой цены — без серии/марки и накопления в позицию.
        if (operationType == OperationType.PRICE_CHANGE) {
            feedbackPlayer.success()
            pricePrompt = PricePrompt(item, raw, item.price)
            return
        }

        // Marked items are accepted only through a parsed GS1 code, which is also what commitScan
        // stores as the marking.
        if (item.requiresMarking && gs1 == null) {
            feedbackPlayer.error()
            feedback = ScanFeedback("Для маркированного товара нужен код DataMatrix, обычный штрихкод не принят", isError = true)
            return
        }

        // Локальный контроль плана (строгий режим): товара не в плане или превышение — отказ до серии.
        if (strictPlanControl) {
            // The check uses the current snapshot of lines, so scans that overlap may both pass
            // before either one is saved.
            planScanViolation(lines.value, item, raw)?.let { message ->
                feedbackPlayer.error()
                feedback = ScanFeedback(message, isError = true)
                return
            }
        }

        // In this case the price prompt is only opened. The scan is still committed below, so the
        // line exists before a price is confirmed.
        if (!hasBaseDocument && operationType == OperationType.RECEIPT) {
            // Для прихода без документа-основания предлагаем задать цену
            pricePrompt = PricePrompt(item, raw, item.price)
        }

        // Barcode collection never asks for a series, even for items that use series.
        val needsSeries = item.usesSeries && operationType != OperationType.BARCODE_COLLECT
        if (!needsSeries) {
            commitScan(item, raw, gs1, seriesId = null, seriesNumber = null)
            return
        }

        // If fetching the series fails, it is treated as having no series, and the scan is
        // committed without one.
        val seriesList = backend.getItemSeries(item.id).getOrElse { emptyList() }
        if (seriesList.isNotEmpty()) {
            feedbackPlayer.success()
            seriesPrompt = SeriesPrompt(item, raw, gs1, seriesList)
        } else {
            commitScan(item, raw, gs1, seriesId = null, seriesNumber = null)
        }
    }

    /** Подтвердить выбор серии: добавить скан с выбранной серией. */
    fun confirmSeries(series: ItemSeries) {
        // The prompt is cleared before the commit is launched, so a second confirmation finds no
        // prompt and does nothing.
        val prompt = seriesPrompt ?: return
        seriesPrompt = null
        viewModelScope.launch {
            commitScan(prompt.item, prompt.barcode, prompt.marking, series.id, series.number)
        }
    }

    fun dismissSeriesPrompt() { seriesPrompt = null }

    fun dismissPricePrompt() {
        pricePrompt = null
    }

    /** Подтвердить цену товара из запроса. */
    fun confirmPrice(price: Double) {
        val prompt = pricePrompt ?: return
        // A price that is zero or negative is ignored and leaves the dialog open.
        if (price <= 0.0) return
        pricePrompt = null
        viewModelScope.launch {
            repo.setItemPrice(txId, prompt.item, prompt.barcode, price)
            feedbackPlayer.success()
            feedback = ScanFeedback("${prompt.item.name}: новая цена $price", false)
        }
    }

    /** Изменить цену уже отсканированной позиции. */
    fun setLinePrice(lineId: Long, price: Double) {
        if (price <= 0.0) return
        viewModelScope.launch {
            // If the line id is not in the current lines, nothing is done.
            val line = lines.value.firstOrNull { it.id == lineId } ?: return@launch
            repo.updateLinePrice(txId, line.id, price)
        }
    }

    fun startCreateItem() {
        if (unknownBarcode == null) return
        createItemError = null
        showCreateDialog = true
    }

    fun dismissCreateItem() {
        // The dialog cannot be closed while a create request is still running.
        if (creatingItem) return
        showCreateDialog = false
        createItemError = null
    }

    fun createItem(name: String, article: String) {
        val barcode = unknownBarcode ?: return
        // The creatingItem flag blocks duplicate requests while one is running, and blank names
        // are rejected.
        if (creatingItem || name.isBlank()) return
        creatingItem = true
        createItemError = null
        viewModelScope.launch {
            backend.createItem(
                CreateItemRequest(
                    name,
                    barcode,
                    article,
                    warehouseId.orEmpty(),
                ),
            ).onSuccess {
                // After a successful create, the same barcode goes through the full scan path
                // again, so the strict plan and series gates also apply to the new item.
                creatingItem = false
                showCreateDialog = false
                unknownBarcode = null
                feedback = ScanFeedback("Товар создан: ${it.item.name}", false)
                // Сразу повторный скан того же ШК — теперь найдётся и ляжет в документ
                onScan(barcode)
            }.onFailure {
                creatingItem = false
                createItemError = it.message ?: "Не удалось создать товар"
                feedbackPlayer.error()
            }
        }
    }

    /** Ручная установка количества строки. */
    fun setLineQty(lineId: Long, qty: Double) {
        // In strict mode the quantity can only be lowered to or below the plan. Lines without a
        // plan, or ids not found in the snapshot, pass through unchanged.
        if (strictPlanControl) {
            val line = lines.value.firstOrNull { it.id == lineId }
            val plan = line?.qtyPlan
            if (line != null && plan != null && qty > plan) {
                feedbackPlayer.error()
                feedback = ScanFeedback("⛔ Сверх плана: ${line.name} — в задании ${formatQtyShort(plan)}", true)
                return
            }
        }
        viewModelScope.launch { repo.setLineQty(txId, lineId, qty) }
    }

    fun deleteLine(lineId: Long) {
        viewModelScope.launch { repo.deleteLine(txId, lineId) }
    }

    /** Уменьшить последнюю отсканированную позицию. */
    fun decreaseLastScan() {
        viewModelScope.launch {
            // The repository returns a description of the reduced line, or null when there was
            // nothing to reduce.
            val reduced = repo.decreaseLastScan(txId)
            feedback = if (reduced != null) {
                ScanFeedback("Уменьшено: $reduced", false)
            } else {
                ScanFeedback("Нет позиции для уменьшения", true)
            }
        }
    }

    fun clearFeedback() {
        feedback = null
    }

    fun dismissDiscrepancyConfirmation() { discrepancyConfirmationRequired = false }

    /**
     * Точечный запрос к 1С: сверяет план транзакции с актуальным документом.
     * Если план изменился — перезаливает строки задания и возвращает true.
     */
    private suspend fun planChangedAndRefreshed(): Boolean {
        // The plan is checked only when the document id, warehouse and operation type are all
        // known, and only when the document appears in the backend list. Otherwise this returns
        // false.
        val documentId = documentId ?: return false
        val warehouseId = warehouseId ?: return false
        val operationType = operationType ?: return false
        val document = backend.getDocuments(operationType, warehouseId).getOrNull()
            ?.firstOrNull { it.id == documentId }
            ?: return false
        // Both sides sum the plan for each item. For example, server rows of 2 and 3 for one item
        // give 5.0, and that matches a single local line planned at 5.0. Local lines without a
        // plan are left out, so extra scanned items do not count as a plan change.
        val serverPlan = document.items
            .groupBy { it.itemId }.mapValues { (_, rows) -> rows.sumOf { it.qtyPlan } }
        val localPlan = lines.value
            .filter { it.qtyPlan != null }
            .groupBy { it.itemId }.mapValues { (_, ls) -> ls.sumOf { it.qtyPlan ?: 0.0 } }
        if (serverPlan == localPlan) return false
        // The repository reloads the plan lines and returns how many lines were touched, which the
        // notice reports.
        val touched = repo.refreshPlan(txId, document.items)
        planRefreshedNotice = "Задание № ${document.number} изменили в 1С — план обновлён " +
            "(строк затронуто: $touched). Проверьте позиции и завершите снова."
        return true
    }

    fun finish(onDone: (OperationResult) -> Unit) {
        // A finish already in progress makes a second call do nothing.
        if (finishing) return
        if (lines.value.isEmpty()) {
            feedback = ScanFeedback("Нет отсканированных позиций", true)
            return
        }
        // Every marked line needs exactly one non-blank code line per unit. For example, a
        // quantity of 3.0 with only two stored codes blocks the finish.
        lines.value
            .firstOrNull { line ->
                line.markingSystem != null &&
                    (line.markingCodesRaw?.lineSequence()?.count { it.isNotBlank() } ?: 0).toDouble() != line.qty
            }
            ?.let { invalid ->
                feedback = ScanFeedback(
                    "Маркировка не сходится: ${invalid.name}. Нужен уникальный DataMatrix на каждую единицу",
                    true,
                )
                return
            }

        // Picking is always checked against the plan, while receipt and shipment are checked only
        // when they have a base document. Any line without a plan, or with a quantity that differs
        // from its plan, counts as a discrepancy.
        if (operationType == OperationType.PICKING ||
            (hasBaseDocument && operationType in setOf(OperationType.RECEIPT, OperationType.SHIPMENT))
        ) {
            val hasDiscrepancy = lines.value.any { line ->
                line.qtyPlan == null || line.qty != line.qtyPlan
            }
            if (hasDiscrepancy) {
                // Receipts and picking can go ahead once the user confirms the discrepancy. A
                // shipment with any discrepancy is refused outright.
                if (operationType == OperationType.RECEIPT || operationType == OperationType.PICKING) {
                    discrepancyConfirmationRequired = true
                } else {
                    feedback = ScanFeedback(
                        "Отгрузка разрешена только при точном совпадении плана и факта",
                        true,
                    )
                }
                return
            }
        }
        send(onDone)
    }

    /** Подтвердить проведение несмотря на расхождения. */
    fun finishWithDiscrepancy(reason: String, onDone: (OperationResult) -> Unit) {
        if (finishing) return
        val text = reason.trim()
        // The reason must be at least three characters long after trimming.
        if (text.length < 3) {
            feedback = ScanFeedback("Укажите причину расхождения", true)
            return
        }
        discrepancyConfirmationRequired = false
        // Set before the comment is saved, so a second confirmation is ignored; send resets it.
        finishing = true
        viewModelScope.launch {
            // The marker prefix is saved in the draft comment before submission, which is how the
            // confirmed discrepancy travels with the draft.
            repo.setComment(txId, "[ALLOW_DISCREPANCY] $text")
            send(onDone)
        }
    }

    private fun send(onDone: (OperationResult) -> Unit) {
        // Every path in the coroutine below sets finishing back to false. That includes a plan
        // refresh, a missing draft, success and failure.
        finishing = true
        viewModelScope.launch {
            val errorDefault = "Ошибка отправки"
            // Перед отправкой сверяем план с 1С: если план изменился и перезалит,
            // не отправляем — нужно проверить позиции и завершить документ снова.
            if (hasBaseDocument && runCatching { planChangedAndRefreshed() }.getOrDefault(false)) {
                finishing = false
                return@launch
            }
            val submission = repo.toSubmission(txId, deviceCode)
            if (submission == null) {
                finishing = false
                feedback = ScanFeedback("Черновик не найден", true)
                return@launch
            }
            // The status moves to ready and then to sending before the request. On the result it
            // becomes accepted, or error with the message.
            repo.markReadyToSend(txId)
            repo.markSending(txId)
            backend.createOperation(submission)
                .onSuccess { result ->
                    repo.markAccepted(txId, result.documentNumber)
                    // Фото загружаются отдельно; ошибки загрузки не влияют на результат проведения
                    submission.photos.forEach { photo ->
                        runCatching {
                            // Photos upload one at a time, and only after the operation is
                            // accepted. A failed upload is skipped without changing the result
                            // passed to onDone.
                            backend.uploadPhoto(txId, File(photo.path), photo.lineNumber)
                        }
                    }
                    finishing = false
                    onDone(result)
                }
                .onFailure { error ->
                    repo.markError(txId, error.message ?: errorDefault)
                    // A one-off retry is queued straight after the failure.
                    OperationRetryWorker.enqueue(appContext)
                    // Plus the periodic pass, which keeps retrying ERROR rows while they remain.
                    OperationRetryWorker.schedule(appContext)
                    finishing = false
                    feedback = ScanFeedback(error.message ?: errorDefault, true)
                }
        }
    }
}

/**
 * This returns the refusal message for a strict-plan scan, or null when the scan is allowed. Only
 * the first draft line for the item is checked. For example, with a plan of 10, 8 already scanned
 * and a package coefficient of 6, the total of 14 is refused. A single unit with coefficient 1
 * gives 9 and is allowed.
 */
fun planScanViolation(
    lines: List<DraftLineEntity>,
    item: Item,
    scannedBarcode: String,
): String? {
    val line = lines.firstOrNull { it.itemId == item.id }
    val plan = line?.qtyPlan
    if (line == null || plan == null) {
        return "⛔ Нет в задании: ${item.name}"
    }
    // Объём события: коэффициент упаковки по отсканированному штрихкоду; фолбэк 1.
    val coef = item.packageByBarcode(scannedBarcode)?.coefficient ?: 1.0
    if (line.qty + coef > plan) {
        return "⛔ Сверх плана: ${item.name} — в задании ${formatQtyShort(plan)}, набрано ${formatQtyShort(line.qty)}"
    }
    return null
}

/**
 * Whole values drop the decimal part, so 5.0 becomes "5", while 2.5 stays "2.5".
 */
fun formatQtyShort(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
