/*
 * Looks up items by barcode against one session warehouse and exposes the result, a not-found
 * barcode, movement history and item-creation progress as Compose state. Scanner events and
 * submitted manual input both go through the same lookup, which cancels the previous lookup before
 * starting. Each lookup clears any loaded history, which is fetched again only when loadMovements
 * is called for the current item. A failed lookup records its barcode, and if the session permits
 * creation, the create dialog uses that barcode and fills the item state on success.
 */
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
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import com.lorvotix.mobile1c.core.session.SessionManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * readOnly only affects canCreateItems; lookups and history loading still work when it is true.
 */
class CheckItemViewModel(
    private val backend: OperationBackend,
    private val scannerHub: ScannerHub,
    private val feedbackPlayer: Feedback,
    sessionManager: SessionManager,
    readOnly: Boolean = false,
    /** Рабочий склад смены (как в меню). */
    workingWarehouseId: String? = null,
) : ViewModel() {

    /**
     * All lookups use the working warehouse when the session lists it, else the session's first
     * warehouse.
     */
    val warehouseId: String? = sessionManager.current?.warehouses
        ?.let { ws -> ws.firstOrNull { it.id == workingWarehouseId } ?: ws.firstOrNull() }?.id

    /** Доступные в сессии склады. */
    val warehouses: List<Warehouse> = sessionManager.current?.warehouses ?: emptyList()

    /** Можно ли создавать товар: право ITEM_CREATE и не режим только для чтения. */
    val canCreateItems: Boolean =
        !readOnly && sessionManager.current?.canDo(OperationType.ITEM_CREATE) == true

    /**
     * Set by the latest lookup or successful creation; null after a lookup that found nothing.
     */
    var item by mutableStateOf<Item?>(null)
        private set

    /** Штрихкод последнего неудачного поиска (ничего не найдено). */
    var notFound by mutableStateOf<String?>(null)
        private set

    var manualInput by mutableStateOf("")
        private set

    // ── Создание товара ─────────────────────────────────────────────────────
    var showCreateDialog by mutableStateOf(false)
        private set
    var creating by mutableStateOf(false)
        private set
    var createError by mutableStateOf<String?>(null)
        private set

    // ── История движений ────────────────────────────────────────────────────
    var movements by mutableStateOf<List<ItemMovement>?>(null)
        private set
    var movementsLoading by mutableStateOf(false)
        private set
    var movementsError by mutableStateOf<String?>(null)
        private set

    // The lookup and movement load still running, cancelled once newer input replaces them.
    private var lookupJob: Job? = null
    private var movementsJob: Job? = null

    init {
        // Runs for the ViewModel's lifetime, so every scan triggers a lookup even while the create
        // dialog is open.
        viewModelScope.launch { scannerHub.events.collect { lookup(it.raw) } }
    }

    fun onManualInputChange(value: String) {
        manualInput = value
    }

    fun submitManual() {
        // For example, "  4601 " becomes "4601"; blank input returns early and leaves the field
        // text unchanged.
        val raw = manualInput.trim()
        if (raw.isEmpty()) return
        manualInput = ""
        lookup(raw)
    }

    private fun lookup(raw: String) {
        // With no warehouse in the session, scans and manual input are dropped without any
        // feedback.
        val whId = warehouseId ?: return
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            // getOrNull sends both a backend failure and a missing item down the not-found branch,
            // so either one sets notFound and enables creation.
            val found = backend.getItemByBarcode(raw, whId).getOrNull()
            if (found == null) {
                feedbackPlayer.error()
                item = null
                notFound = raw
            } else {
                feedbackPlayer.success()
                notFound = null
                item = found
            }
            // Сбрасываем прошлую историю: у нового товара она другая.
            movementsJob?.cancel()
            movementsLoading = false
            movements = null
            movementsError = null
        }
    }

    /** Загружает список движений по текущему товару. */
    fun loadMovements() {
        val itemId = item?.id ?: return
        // Prevents overlapping loads; lookup resets this flag after cancelling, so a new load can
        // start for the next item.
        if (movementsLoading) return
        movementsLoading = true
        movementsError = null
        movementsJob = viewModelScope.launch {
            backend.getItemMovements(itemId)
                .onSuccess {
                    movements = it
                    movementsLoading = false
                }
                .onFailure { e ->
                    movementsError = e.message ?: "Не удалось загрузить движения"
                    movementsLoading = false
                }
        }
    }

    // ── Создание товара ─────────────────────────────────────────────────────

    /** Открыть диалог создания — только если можно и товар не найден. */
    fun startCreateItem() {
        // The dialog only makes sense after a failed lookup, because createItem takes its barcode
        // from notFound.
        if (!canCreateItems || notFound == null) return
        createError = null
        showCreateDialog = true
    }

    fun dismissCreateItem() {
        // Keeps the dialog open while a request is in flight, so its result always has a dialog to
        // close.
        if (creating) return
        showCreateDialog = false
        createError = null
    }

    fun createItem(name: String, article: String) {
        // The barcode comes from the last failed lookup, not from user input in the dialog.
        val barcode = notFound ?: return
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
            ).onSuccess { created ->
                creating = false
                showCreateDialog = false
                // Clearing notFound blocks startCreateItem until another lookup fails.
                notFound = null
                item = created.item
                feedbackPlayer.success()
            }.onFailure { e ->
                creating = false
                createError = e.message ?: "Не удалось создать товар"
                feedbackPlayer.error()
            }
        }
    }
}
