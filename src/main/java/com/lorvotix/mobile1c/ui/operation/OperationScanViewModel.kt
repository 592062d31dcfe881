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
import com.lorvotix.mobile1c.core.data.repo.DraftRepository
import com.lorvotix.mobile1c.core.data.repo.DuplicateMarkingCodeException
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import com.lorvotix.mobile1c.core.feedback.Feedback
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationFeatures
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.scanner.Gs1DataMatrix
import com.lorvotix.mobile1c.core.scanner.ScanEvent
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import com.lorvotix.mobile1c.core.sync.OperationRetryWorker
import java.io.File
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

data class ScanFeedback(val text: String, val error: Boolean)

data class PricePrompt(val item: Item, val barcode: String)

data class SeriesPrompt(val item: Item, val barcode: String, val marking: Gs1DataMatrix?)

/** Количество без лишних нулей в дробной части. */
fun formatQtyShort(qty: Double): String =
    if (qty % 1.0 == 0.0) qty.toLong().toString() else qty.toString()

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
    private var operationType: OperationType? = null
    private var warehouseId: String? = null
    private var documentId: String? = null
    /** Операция создана на основании документа 1С. */
    private var hasBaseDocument = false
    private var strictPlanControl = false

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

    var warehouseLabel by mutableStateOf("Склад загружается…")
        private set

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
        // Photos are kept per transaction under the app's private files directory.
        val dir = File(appContext.filesDir, "photos/$txId").apply { mkdirs() }
        // The name combines a timestamp with the current photo count, for example
        // 1700000000000_2.jpg.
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

    private suspend fun loadFeatures() {
        // If entitlements cannot be loaded, server defaults are used. Comments and packages also
        // need the local toggle, while photos and reasons follow the server alone.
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
        // Going over plan still keeps the scan. It only turns the feedback into an error. Manual
        // edits are blocked only under strictPlanControl.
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
        viewModelScope.launch {
            repo.getOperation(txId)?.let { operation ->
                warehouseId = operation.warehouseId
                // The raw warehouse id is shown until the backend returns a matching name. If that
                // lookup fails, the id stays.
                warehouseLabel = operation.warehouseId
                // An unrecognised operation string leaves the type null, which turns off every
                // receipt, picking, shipment and inventory rule.
                operationType = operation.operation.let { runCatching { OperationType.valueOf(it) }.getOrNull() }
                hasBaseDocument = !operation.documentId.isNullOrBlank()
                documentId = operation.documentId
                hideStock = operationType == OperationType.INVENTORY &&
                    settings.blindInventoryEnabled.first()
                showInventoryDifference = operationType == OperationType.INVENTORY && !hideStock
                // Strict plan control applies only to operations based on a 1С document.
                strictPlanControl = hasBaseDocument && settings.strictPlanControlEnabled.first()
                backend.getWarehouses().getOrNull()
                    ?.firstOrNull { it.id == operation.warehouseId }
                    ?.let { warehouseLabel = it.name }
            }
            // Collection starts only after the operation fields are set, in the same coroutine, so
            // scans never see half-loaded state. This call does not return.
            scannerHub.events.collect { event ->
                when (event) {
                    is ScanEvent.Barcode -> onScan(event.value)
                    is ScanEvent.Marking -> onScan(event.value)
                }
            }
        }
        viewModelScope.launch { loadFeatures() }
    }

    fun onManualInputChange(v: String) {
        manualInput = v
    }

    fun submitManual() {
        val value = manualInput.trim()
        if (value.isEmpty()) return
        // Input is cleared before the scan runs. Blank input is ignored.
        manualInput = ""
        onScan(value)
    }

    private fun onScan(raw: String) {
        // Scans that arrive before init has read the operation, or for a missing operation, are
        // dropped without feedback.
        val warehouseId = warehouseId ?: return
        viewModelScope.launch {
            val code = raw.trim()
            val dataMatrix = if (looksLikeDataMatrix(code)) {
                runCatching { Gs1DataMatrix.parse(code) }.getOrNull()
            } else {
                null
            }
            val candidates = if (dataMatrix == null) {
                // For a plain barcode, a backend failure is shown to the user with its own message
                // and the scan is dropped.
                backend.getItemByBarcode(code, warehouseId, hasBaseDocument).getOrElse { error ->
                    feedbackPlayer.error()
                    feedback = ScanFeedback(error.message ?: "Штрихкод не найден", true)
                    return@launch
                }
            } else {
                // A DataMatrix GTIN is 14 digits, while 1С may store the item under a shorter
                // code. Lookups go from the full GTIN, to the GTIN without leading zeros, to the
                // parser's valueWithoutLeadingZeros. Only the first non-empty result is used.
                val gtin = dataMatrix.gtin.trimStart('0')
                // Backend failures on the first two lookups are swallowed as empty results, so a
                // marking scan never shows a backend error message, only "not found".
                val byFullGtin = backend.getItemByBarcode(dataMatrix.gtin, warehouseId, hasBaseDocument)
                    .getOrNull()
                    .orEmpty()
                if (byFullGtin.isNotEmpty()) {
                    byFullGtin
                } else {
                    // В 1С у номенклатуры могут храниться GTIN-8/GTIN-12/GTIN-13, а в DataMatrix — GTIN-14.
                    // Сначала ищем по сокращённому коду, затем без ведущих нулей.
                    val byReducedGtin = backend.getItemByBarcode(gtin, warehouseId, hasBaseDocument)
                        .getOrNull()
                        .orEmpty()
                    if (byReducedGtin.isNotEmpty()) {
                        byReducedGtin
                    } else {
                        backend.getItemByBarcode(dataMatrix.valueWithoutLeadingZeros, warehouseId, hasBaseDocument)
                            .getOrElse { emptyList() }
                    }
                }
            }
            if (candidates.isEmpty()) {
                // Товар неизвестен 1С → предложить создать карточку
                val creatable = canCreateItems && !hasBaseDocument &&
                    operationType == OperationType.RECEIPT
                // Creating a card is offered only for plain barcodes, in a receipt without a base
                // document, when canCreateItems is set. An unknown DataMatrix is always just "not
                // found".
                if (creatable && dataMatrix == null) {
                    unknownBarcode = code
                    feedbackPlayer.error()
                    feedback = ScanFeedback("Товар не найден: $code", true)
                } else {
                    feedbackPlayer.error()
                    feedback = ScanFeedback("Штрихкод не найден", true)
                }
                return@launch
            }

            // В транзакции товар хранится по GUID, а не по необязательному и изменчивому Article.
            // Иначе повторный/вариативный штрихкод одного GUID открывает ложные дубли позиций.
            val distinctCandidates = candidates.distinctBy { it.id }
            // Several rows with the same item id count as one match. Two or more distinct ids
            // reject the scan rather than pick one.
            if (distinctCandidates.size != 1) {
                feedbackPlayer.error()
                feedback = ScanFeedback(
                    "Неоднозначный штрихкод. Отсканируйте продукцию с уникальным DataMatrix или выберите документ.",
                    true,
                )
                return@launch
            }
            val product = distinctCandidates.single()

            // The price prompt does not hold the scan back. The line is committed at once, and the
            // price is written later by confirmPrice.
            val needsPrice = !hasBaseDocument && operationType == OperationType.RECEIPT
            if (needsPrice) {
                // Для прихода без документа-основания предлагаем задать цену
                pricePrompt = PricePrompt(product, code)
            }

            commitScan(product, code, dataMatrix, null, null)
        }
    }

    /** Подтвердить выбор серии: добавить скан с выбранной серией. */
    fun confirmSeries(series: ItemSeries) {
        val prompt = seriesPrompt ?: return
        // The prompt is cleared before launching, so a repeated confirm cannot commit the scan
        // twice.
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
        // A non-positive price is ignored and the prompt stays open.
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
            // Only lines present in the current list are updated.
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
        // The dialog cannot be closed while a create request is running.
        if (creatingItem) return
        showCreateDialog = false
        createItemError = null
    }

    fun createItem(name: String, article: String) {
        val barcode = unknownBarcode ?: return
        // Blocks double submits while a create request is in flight, and blocks blank names.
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
        // Without a document, warehouse or known type, or if the document is not in the backend
        // list, the plan is treated as unchanged.
        val documentId = documentId ?: return false
        val warehouseId = warehouseId ?: return false
        val operationType = operationType ?: return false
        val document = backend.getDocuments(operationType, warehouseId).getOrNull()
            ?.firstOrNull { it.id == documentId }
            ?: return false
        // Plans are compared as per-item sums. For example, server rows A=2 and A=3 equal a local
        // A=5. Local lines without a plan are left out.
        val serverPlan = document.items
            .groupBy { it.itemId }.mapValues { (_, rows) -> rows.sumOf { it.qtyPlan } }
        val localPlan = lines.value
            .filter { it.qtyPlan != null }
            .groupBy { it.itemId }.mapValues { (_, ls) -> ls.sumOf { it.qtyPlan ?: 0.0 } }
        if (serverPlan == localPlan) return false
        val touched = repo.refreshPlan(txId, document.items)
        planRefreshedNotice = "Задание № ${document.number} изменили в 1С — план обновлён " +
            "(строк затронуто: $touched). Проверьте позиции и завершите снова."
        return true
    }

    fun finish(onDone: (OperationResult) -> Unit) {
        if (finishing) return
        if (lines.value.isEmpty()) {
            feedback = ScanFeedback("Нет отсканированных позиций", true)
            return
        }
        // Each marked line must carry exactly one non-blank code per unit. For example, 3 codes
        // with qty 3.0 pass, but 3 codes with qty 4.0 block finishing.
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

        // Picking is always checked against plan. Receipt and shipment are checked only when based
        // on a document.
        if (operationType == OperationType.PICKING ||
            (hasBaseDocument && operationType in setOf(OperationType.RECEIPT, OperationType.SHIPMENT))
        ) {
            val hasDiscrepancy = lines.value.any { line ->
                line.qtyPlan == null || line.qty != line.qtyPlan
            }
            if (hasDiscrepancy) {
                // Receipt and picking can be confirmed with a reason, while shipment is refused
                // outright.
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
        val text = reason.trim()
        // The reason must have at least 3 characters after trimming.
        if (text.length < 3) {
            feedback = ScanFeedback("Укажите причину расхождения", true)
            return
        }
        discrepancyConfirmationRequired = false
        viewModelScope.launch {
            // The reason is stored as the transaction comment with a fixed prefix before sending.
            repo.setComment(txId, "[ALLOW_DISCREPANCY] $text")
            send(onDone)
        }
    }

    private fun send(onDone: (OperationResult) -> Unit) {
        // Set before the coroutine starts, so a second finish call is ignored. Every exit path
        // below resets it.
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
            // The draft is moved to ready and then sending before the network call. On failure it
            // is marked as an error and the retry worker is queued.
            repo.markReadyToSend(txId)
            repo.markSending(txId)
            backend.createOperation(submission)
                .onSuccess { result ->
                    repo.markAccepted(txId, result.documentNumber)
                    // Фото загружаются отдельно; ошибки загрузки не влияют на результат проведения
                    submission.photos.forEach { photo ->
                        runCatching {
                            backend.uploadPhoto(txId, File(photo.path), photo.lineNumber)
                        }
                    }
                    finishing = false
                    onDone(result)
                }
                .onFailure { error ->
                    repo.markError(txId, error.message ?: errorDefault)
                    OperationRetryWorker.enqueue(appContext)
                    finishing = false
                    feedback = ScanFeedback(error.message ?: errorDefault, true)
                }
        }
    }
}
