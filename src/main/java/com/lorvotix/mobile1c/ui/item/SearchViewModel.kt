package com.lorvotix.mobile1c.ui.item

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorvotix.mobile1c.core.backend.CreateItemRequest
import com.lorvotix.mobile1c.core.backend.ItemMovement
import com.lorvotix.mobile1c.core.backend.OperationBackend
import com.lorvotix.mobile1c.core.feedback.Feedback
import com.lorvotix.mobile1c.core.model.Item
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.Warehouse
import com.lorvotix.mobile1c.core.scanner.Gs1DataMatrix
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import com.lorvotix.mobile1c.core.session.SessionManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Экран «Поиск / справочник»: поиск номенклатуры, привязка штрихкода,
 * просмотр движений и создание товара.
 *
 * VM подписывается на `core.scanner.ScannerHub`. Считанный код либо открывает
 * карточку товара, либо, пока ожидается штрихкод для привязки, принимается как
 * pending barcode — оператор подтверждает запись.
 */
class SearchViewModel(
    private val backend: OperationBackend,
    sessionManager: SessionManager,
    scannerHub: ScannerHub,
    private val feedbackPlayer: Feedback,
    readOnly: Boolean = false,
    /** Рабочий склад смены (как в меню). */
    workingWarehouseId: String? = null,
) : ViewModel() {

    /**
     * The working warehouse when the session lists it, else the session's first warehouse; null
     * when there is no session or it lists no warehouses.
     */
    val warehouseId: String? = sessionManager.current?.warehouses
        ?.let { ws -> ws.firstOrNull { it.id == workingWarehouseId } ?: ws.firstOrNull() }?.id

    /** Доступна ли привязка ШК: есть сессия и экран открыт не только для чтения. */
    val canBindBarcode: Boolean = sessionManager.current != null && !readOnly

    /** Строка поиска. */
    var query by mutableStateOf("")
        private set

    /** Результаты последнего поиска. */
    var results by mutableStateOf<List<Item>>(emptyList())
        private set

    /** Выбранная номенклатура; на ней показываем короткую карточку. */
    var selected by mutableStateOf<Item?>(null)
        private set

    /** Последняя ошибка связи или подсказка по считанному коду. */
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Штрихкод, ожидающий подтверждения оператора: привязки к [selected]
     * или создания нового товара.
     */
    var pendingBarcode by mutableStateOf<String?>(null)
        private set

    /** Идёт отправка привязки на 1С. */
    var binding by mutableStateOf(false)
        private set

    var scannedMarkingCode by mutableStateOf<String?>(null)
        private set

    val warehouses: List<Warehouse> = sessionManager.current?.warehouses.orEmpty()
    val canCreateItems: Boolean = sessionManager.current?.canDo(OperationType.ITEM_CREATE) == true && !readOnly
    var awaitingBarcode by mutableStateOf(false)
        private set
    var manualBindingInput by mutableStateOf("")
        private set
    var bindingMessage by mutableStateOf<String?>(null)
        private set
    var bindingSucceeded by mutableStateOf(false)
        private set
    var showCreateDialog by mutableStateOf(false)
        private set
    var creating by mutableStateOf(false)
        private set
    var createError by mutableStateOf<String?>(null)
        private set
    var movements by mutableStateOf<List<ItemMovement>?>(null)
        private set
    var movementsLoading by mutableStateOf(false)
        private set
    var movementsError by mutableStateOf<String?>(null)
        private set

    // The search, scan lookup and movement load still running, cancelled once newer input
    // replaces them.
    private var searchJob: Job? = null
    private var lookupJob: Job? = null
    private var movementsJob: Job? = null

    /**
     * Collection lasts as long as viewModelScope, so scans stop when the ViewModel is cleared.
     */
    init {
        // Каждый считанный сканером код открываем как штрихкод.
        viewModelScope.launch { scannerHub.events.collect { openBarcode(it.raw) } }
    }

    /** Ввод с клавиатуры. Поиск запускается от двух символов. */
    fun onQueryChange(value: String) {
        query = value
        searchJob?.cancel()
        // Length counts after trimming, so " a " clears the results without a request.
        if (value.trim().length >= 2) search() else results = emptyList()
    }

    private fun search() {
        // With no warehouse in the session, search silently does nothing.
        val wh = warehouseId ?: return
        searchJob = viewModelScope.launch {
            backend.searchItems(query.trim(), wh)
                .onSuccess { results = it; error = null }
                .onFailure { error = it.message ?: "Ошибка связи с 1С" }
        }
    }

    /**
     * Открыть короткую карточку по считанному штрихкоду. Для DataMatrix товар
     * ищется по его кодам поиска; в режиме ожидания привязки код принимается
     * как штрихкод для привязки.
     */
    internal fun openBarcode(barcode: String) {
        // Without a warehouse every scan is ignored, including in binding mode.
        val wh = warehouseId ?: return
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            val gs1 = Gs1DataMatrix.parse(barcode)
            // Binding mode is checked before any lookup, so a scan here never changes the selected
            // item. A rejected DataMatrix leaves awaitingBarcode set, so the operator can scan
            // again.
            if (awaitingBarcode) {
                if (gs1 != null) {
                    error = "DataMatrix нельзя привязать как обычный штрихкод товара"
                    feedbackPlayer.error()
                } else {
                    acceptBindingBarcode(barcode)
                }
                return@launch
            }
            val lookup = if (gs1 == null) {
                backend.getItemByBarcode(barcode, wh)
            } else {
                // Queries the lookup codes in order and stops at the first failure or first found
                // item; later codes are not sent. An empty list yields success with no item.
                gs1.lookupBarcodes.fold<String, Result<Item?>>(Result.success(null)) { acc, code ->
                    if (acc.isFailure || acc.getOrNull() != null) acc else backend.getItemByBarcode(code, wh)
                }
            }
            lookup
                .onSuccess { item ->
                    selected = item
                    movementsJob?.cancel()
                    movementsLoading = false
                    movements = null
                    movementsError = null
                    // The raw marking code is kept only when a DataMatrix matched an item;
                    // otherwise it is cleared.
                    scannedMarkingCode = gs1?.takeIf { item != null }?.raw
                    error = when {
                        item != null && gs1 != null -> "DataMatrix распознан · GTIN ${gs1.gtin}"
                        gs1 != null -> "Не найден товар с GTIN ${gs1.gtin}"
                        item == null -> "Код не найден. Найдите товар и привяжите код $barcode"
                        else -> null
                    }
                    // Only a plain code that matched nothing becomes pending, so it can be bound
                    // to an item found by search. A DataMatrix is never offered for binding or
                    // creation.
                    pendingBarcode = if (item == null && gs1 == null) barcode else null
                    if (item == null) feedbackPlayer.error() else feedbackPlayer.success()
                }
                .onFailure {
                    error = it.message ?: "Ошибка связи с 1С"
                    feedbackPlayer.error()
                }
        }
    }

    /** Подтвердить привязку ожидающего ШК к выбранной номенклатуре. */
    fun bindPendingBarcode() {
        val item = selected ?: return
        val barcode = pendingBarcode ?: return
        // Binding is refused while a request is in flight or when the item already has a barcode,
        // so one item never gets a second code here.
        if (!canBindBarcode || binding || item.barcode.isNotBlank()) return
        binding = true
        bindingMessage = null
        viewModelScope.launch {
            backend.bindBarcode(item.id, barcode)
                .onSuccess {
                    binding = false
                    pendingBarcode = null
                    awaitingBarcode = false
                    // Локально показываем привязанный ШК в карточке, пока она открыта на этом товаре.
                    if (selected?.id == item.id) selected = selected?.copy(barcode = barcode)
                    bindingSucceeded = true
                    bindingMessage = "Штрихкод $barcode успешно записан в 1С"
                    error = null
                    feedbackPlayer.success()
                }
                .onFailure {
                    binding = false
                    bindingSucceeded = false
                    bindingMessage = it.message ?: "Не удалось привязать штрихкод"
                    feedbackPlayer.error()
                }
        }
    }

    fun startBarcodeBinding() {
        if (!canBindBarcode || selected == null) return
        // Same rule as in bindPendingBarcode: only an item without a barcode can enter binding
        // mode.
        if ((selected?.barcode ?: "").isBlank().not()) return
        // Drops any earlier pending code so that the next scan or manual input decides what gets
        // bound.
        pendingBarcode = null
        awaitingBarcode = true
        error = null
        manualBindingInput = ""
        bindingMessage = null
    }

    fun onManualBindingInputChange(value: String) {
        manualBindingInput = value
    }

    fun submitManualBindingBarcode() {
        val barcode = manualBindingInput.trim()
        if (barcode.isEmpty()) return
        // Manual input follows the same rule as scanning: GS1 DataMatrix content is rejected.
        if (Gs1DataMatrix.parse(barcode) != null) {
            error = "DataMatrix нельзя привязать как обычный штрихкод товара"
            feedbackPlayer.error()
            return
        }
        acceptBindingBarcode(barcode)
    }

    private fun acceptBindingBarcode(barcode: String) {
        pendingBarcode = barcode
        awaitingBarcode = false
        manualBindingInput = ""
        error = null
        feedbackPlayer.success()
    }

    fun cancelBarcodeBinding() {
        pendingBarcode = null
        awaitingBarcode = false
        manualBindingInput = ""
        bindingMessage = null
    }

    /** Открыть короткую карточку выбранного результата. */
    fun selectForBinding(item: Item) {
        // Pending barcode is kept on purpose: an unknown scanned code can then be bound to the
        // item picked from the results. Movements and the scanned marking code belong to the
        // previous item and are dropped.
        selected = item
        scannedMarkingCode = null
        movementsJob?.cancel()
        movementsLoading = false
        movements = null
        movementsError = null
    }

    fun loadMovements() {
        val id = selected?.id ?: return
        // Ignores repeated taps while a load is running.
        if (movementsLoading) return
        movementsLoading = true
        movementsError = null
        movementsJob = viewModelScope.launch {
            backend.getItemMovements(id)
                .onSuccess {
                    movements = it
                    movementsLoading = false
                }
                .onFailure {
                    movementsError = it.message ?: "Не удалось загрузить движения"
                    movementsLoading = false
                }
        }
    }

    /**
     * Открыть форму создания товара по считанному [pendingBarcode]. Доступно,
     * только когда сессия разрешает `ITEM_CREATE` и экран не только для чтения.
     */
    fun startCreateItem() {
        // A pending barcode exists only after an unknown plain scan or an accepted binding code,
        // so creation is always tied to a code.
        if (!canCreateItems || pendingBarcode == null) return
        createError = null
        showCreateDialog = true
    }

    /** Закрыть форму без создания. Во время запроса закрытие невозможно. */
    fun dismissCreateItem() {
        // Keeps the dialog open until the request finishes, so its result and error are not lost.
        if (creating) return
        showCreateDialog = false
        createError = null
    }

    /**
     * Создать номенклатуру в 1С по считанному [pendingBarcode] и сразу открыть
     * её в карточке. Если код уже привязан, бэкенд возвращает существующий товар.
     * После создания pending-бейдж сбрасывается.
     */
    fun createItem(name: String, article: String) {
        val barcode = pendingBarcode ?: return
        if (creating || name.isBlank()) return
        creating = true
        createError = null
        viewModelScope.launch {
            backend.createItem(
                CreateItemRequest(
                    name = name,
                    barcode = barcode,
                    article = article,
                    warehouseId = warehouseId.orEmpty(),
                ),
            )
                .onSuccess { created ->
                    creating = false
                    showCreateDialog = false
                    // The pending code is now owned by the created or existing item, so it is
                    // cleared to stop a second create or bind.
                    pendingBarcode = null
                    selected = created.item
                    movementsJob?.cancel()
                    movementsLoading = false
                    movements = null
                    movementsError = null
                    error = null
                    bindingMessage = if (created.alreadyExisted) {
                        "Код $barcode уже привязан — открыт существующий товар"
                    } else {
                        "Товар создан в 1С (группа «ТСД (Кандидаты)»)"
                    }
                    feedbackPlayer.success()
                }
                .onFailure {
                    creating = false
                    createError = it.message ?: "Не удалось создать товар"
                    feedbackPlayer.error()
                }
        }
    }

    fun select(item: Item) = selectForBinding(item)

    /**
     * Resets the card and all binding state; the query, results and error stay as they are.
     */
    fun clearSelection() {
        selected = null
        movementsJob?.cancel()
        movementsLoading = false
        movements = null
        movementsError = null
        scannedMarkingCode = null
        pendingBarcode = null
        awaitingBarcode = false
        manualBindingInput = ""
        bindingMessage = null
        bindingSucceeded = false
    }
}
