/*
 * Holds the setup state for one operation before a draft exists: warehouses, base document, price
 * type, return or assembly mode, partner, incoming-document fields and reason. Flags derived once
 * from the operation type decide which backend loads run in init, what canStart checks and which
 * values reach createDraft. Selection methods write Compose state. loadDocuments and loadPartners
 * cancel any load still running, so only the newest request writes its result. start snapshots the
 * current choices, sets busy, creates the draft through the repository, then clears busy and
 * passes the draft id to the callback.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.IncomingKind
import com.lorvotix.mobile1c.core.backend.OperationBackend
import com.lorvotix.mobile1c.core.backend.Partner
import com.lorvotix.mobile1c.core.backend.PriceType
import com.lorvotix.mobile1c.core.backend.Reason
import com.lorvotix.mobile1c.core.data.repo.DraftRepository
import com.lorvotix.mobile1c.core.model.BaseDocument
import com.lorvotix.mobile1c.core.model.ComplectationKind
import com.lorvotix.mobile1c.core.model.OperationFeatures
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.ReturnKind
import com.lorvotix.mobile1c.core.model.Warehouse
import com.lorvotix.mobile1c.core.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Настройка операции: склады и документ основания. */
class OperationSetupViewModel(
    val operation: OperationType,
    private val sessionManager: SessionManager,
    private val backend: OperationBackend,
    private val draftRepository: DraftRepository,
    preferredWarehouseId: String? = null,
) : ViewModel() {

    /**
     * Read once from the current session at construction. With no session the list is empty, so
     * warehouseId starts as null and nothing can start.
     */
    val warehouses: List<Warehouse> = sessionManager.current?.warehouses.orEmpty()

    val needsDocument: Boolean = operation.needsDocument()

    /** Нужен второй склад назначения. */
    val needsSecondWarehouse: Boolean = operation.needsSecondWarehouse()

    /** Смена цен: выбор вида цен. */
    val needsPriceType: Boolean = operation == OperationType.PRICE_CHANGE

    /** Выбор типа возврата. */
    val needsReturnKind: Boolean = operation.needsReturnKind()

    /** Сборка/разборка: выбор режима (собрать/разобрать). */
    val needsComplectationKind: Boolean = operation.needsComplectationKind()

    /** Исходный склад зафиксирован переданным складом — не показываем выбор склада. */
    val sourceWarehouseLocked: Boolean =
        preferredWarehouseId != null && warehouses.any { it.id == preferredWarehouseId }

    /**
     * The preferred id is used only if it names a known warehouse; otherwise the first warehouse
     * is used, or null if there are none. For example, preferred "W9" with warehouses [W1, W2]
     * gives W1.
     */
    var warehouseId: String? by mutableStateOf(
        if (preferredWarehouseId != null && warehouses.any { it.id == preferredWarehouseId }) {
            preferredWarehouseId
        } else {
            warehouses.firstOrNull()?.id
        },
    )
        private set
    // По умолчанию склад назначения — первый, отличный от исходного.
    var warehouseToId: String? by mutableStateOf(
        if (operation.needsSecondWarehouse()) warehouses.firstOrNull { it.id != warehouseId }?.id else null,
    )
        private set
    /**
     * Replaced on each loadDocuments run; a failed request gives an empty list, not an error.
     */
    var documents: List<BaseDocument> by mutableStateOf(emptyList())
        private set
    var selectedDocumentId: String? by mutableStateOf(null)
        private set
    /**
     * True from the start of start until createDraft returns; canStart reads it, so a second tap
     * in that window does nothing.
     */
    var busy: Boolean by mutableStateOf(false)
        private set

    // Виды цен (для смены цен)
    var priceTypes: List<PriceType> by mutableStateOf(emptyList())
        private set
    var priceTypeId: String? by mutableStateOf(null)
        private set

    // Тип приема возврата
    var returnKind: ReturnKind by mutableStateOf(ReturnKind.SUPPLIER)
        private set

    // Режим сборки/разборки
    var complectationKind: ComplectationKind by mutableStateOf(ComplectationKind.ASSEMBLE)
        private set

    /** Свободный прием требует выбора контрагента справочника. */
    val needsPartner: Boolean = operation == OperationType.RECEIPT

    var partners: List<Partner> by mutableStateOf(emptyList())
        private set
    var partnerQuery: String by mutableStateOf("")
        private set
    var partnerId: String? by mutableStateOf(null)
        private set
    /**
     * Message of the last failed partner load; the next successful load sets it back to null.
     */
    var partnerError: String? by mutableStateOf(null)
        private set

    /** Свободный прием: сервис вернул непустой справочник контрагентов. */
    var partnersAvailable: Boolean by mutableStateOf(false)
        private set

    // Данные входящего документа свободного приема.
    var incomingNumber: String by mutableStateOf("")
        private set
    var incomingDate: String by mutableStateOf("")
        private set
    var incomingKind: IncomingKind by mutableStateOf(IncomingKind.INVOICE)
        private set

    /**
     * Looked up in the currently loaded list, so it becomes null when a filtered reload no longer
     * contains the chosen partner.
     */
    val selectedPartner: Partner?
        get() = partners.firstOrNull { it.id == partnerId }

    // Возможности пользователя и причины операции.
    var reasons: List<Reason> by mutableStateOf(emptyList())
        private set
    var reasonId: String? by mutableStateOf(null)
        private set
    /**
     * Starts as default features, so showReasonPicker stays false until the entitlements request
     * in init completes.
     */
    private var features: OperationFeatures by mutableStateOf(OperationFeatures())
        private set

    val showReasonPicker: Boolean
        get() = operation.usesReason && features.reasons

    /** Фильтр «Только мои»: в списке документов в работу берём только свои. */
    var showOnlyMine: Boolean by mutableStateOf(true)
        private set

    /** Поиск документа в списке. */
    var documentFilter: String by mutableStateOf("")
        private set

    /**
     * Read once. With a null login and showOnlyMine on, only unassigned documents pass
     * documentVisibleFor, because the login compares as an empty string.
     */
    private val currentLogin = sessionManager.current?.user?.login

    // The document and partner loads still running, cancelled once a newer one replaces them.
    private var documentsJob: Job? = null
    private var partnersJob: Job? = null

    /** Сразу начать без промежуточного «старта»: инвентаризация и сбор штрихкодов. */
    val canAutoStart: Boolean = warehouseId != null &&
        (operation == OperationType.INVENTORY || operation == OperationType.BARCODE_COLLECT)

    /**
     * Each load runs only when the operation needs it. The price type and reason loads fall back
     * to empty lists on failure.
     */
    init {
        if (needsDocument) loadDocuments()
        if (needsPriceType) viewModelScope.launch {
            priceTypes = backend.getPriceTypes().getOrElse { emptyList() }
            // Preselects the first price type so a price change can start without a user choice;
            // stays null when none came back.
            priceTypeId = priceTypes.firstOrNull()?.id
        }
        if (needsPartner) loadPartners()
        if (operation.usesReason) viewModelScope.launch {
            // A failed entitlements call counts as default features. Reasons are fetched only when
            // the features enable them.
            features = backend.getEntitlements().getOrNull()?.features ?: OperationFeatures()
            if (features.reasons) reasons = backend.getReasons().getOrElse { emptyList() }
        }
    }

    /**
     * Recomputed on each read from documents, showOnlyMine and documentFilter. Sorting puts
     * documents with a due date first, because false orders before true. Those are ordered by the
     * due-date string, and ties and undated documents are ordered by date.
     */
    val visibleDocuments: List<BaseDocument>
        get() {
            // Фильтр «Только мои».
            val base = documents.filter { documentVisibleFor(it, currentLogin, showOnlyMine) }
            // Поиск по строке фильтра — на базе уже отфильтрованного списка.
            return base
                .filter { matchesDocumentFilter(it, documentFilter) }
                .sortedWith(
                    // Документы со сроком вверху (по сроку), затем по дате.
                    compareBy<BaseDocument>({ it.dueDate == null }, { it.dueDate.orEmpty() }, { it.date }),
                )
        }

    /**
     * Example for RECEIPT: with partnersAvailable true and neither a partner nor a document
     * chosen, this is false. Choosing a document makes it true without a partner. If the directory
     * never came back non-empty, the partner is not required.
     */
    val canStart: Boolean
        get() = warehouseId != null &&
            (!needsSecondWarehouse || (warehouseToId != null && warehouseToId != warehouseId)) &&
            (operation != OperationType.PICKING || selectedDocumentId != null) &&
            (!needsPartner || !partnersAvailable || partnerId != null || selectedDocumentId != null) &&
            !busy

    fun selectPriceType(id: String) { priceTypeId = id }

    fun selectPartner(id: String?) { partnerId = id }

    /**
     * Every change sends a new request; loadPartners cancels the previous one.
     */
    fun onPartnerQueryChange(value: String) {
        partnerQuery = value
        loadPartners()
    }

    // Данные входящего документа (свободный прием).
    fun onIncomingNumberChange(value: String) { incomingNumber = value }

    fun onIncomingDateChange(value: String) { incomingDate = value }

    fun selectIncomingKind(kind: IncomingKind) { incomingKind = kind }

    /**
     * Cancelling first stops a slower response to an older query from overwriting the result for
     * the newer one.
     */
    private fun loadPartners() {
        partnersJob?.cancel()
        partnersJob = viewModelScope.launch {
            val result = backend.getPartners(partnerQuery)
            partners = result.getOrElse { emptyList() }
            // Справочник доступен, если запрос без фильтра вернул непустой список.
            if (result.isSuccess && partnerQuery.isBlank() && partners.isNotEmpty()) {
                // Only ever set to true here. Once the unfiltered directory has returned entries,
                // later empty or failed filtered loads keep the partner requirement in canStart.
                partnersAvailable = true
            }
            // Сообщение об ошибке загрузки справочника.
            partnerError = result.exceptionOrNull()?.message
            // Сброс выбора, если выбранный контрагент выпал из отфильтрованного списка.
            if (partnerId != null && partners.none { it.id == partnerId }) partnerId = null
        }
    }

    fun selectReturnKind(kind: ReturnKind) { returnKind = kind }

    fun selectComplectationKind(kind: ComplectationKind) { complectationKind = kind }

    fun selectReason(id: String?) { reasonId = id }

    /**
     * Documents are loaded per warehouse, so the document choice is dropped before reloading.
     * warehouseToId is left as is; canStart rejects it if it now equals the source.
     */
    fun selectWarehouse(id: String) {
        warehouseId = id
        selectedDocumentId = null
        if (needsDocument) loadDocuments()
    }

    fun selectWarehouseTo(id: String) { warehouseToId = id }

    /**
     * The partner is matched by trimmed name, ignoring case, among the loaded partners only. If
     * nothing matches, the earlier partnerId stays.
     */
    fun selectDocument(id: String?) {
        selectedDocumentId = id
        // Подставить контрагента из выбранного документа.
        if (needsPartner && id != null) {
            val docPartner = documents.firstOrNull { it.id == id }?.partner?.trim().orEmpty()
            if (docPartner.isNotEmpty()) {
                partners.firstOrNull { it.name.equals(docPartner, ignoreCase = true) }
                    ?.let { partnerId = it.id }
            }
        }
    }

    /**
     * Clears the selection when the new filter hides it, so start cannot use a document the user
     * no longer sees.
     */
    fun setMineFilter(onlyMine: Boolean) {
        showOnlyMine = onlyMine
        if (selectedDocumentId != null && visibleDocuments.none { it.id == selectedDocumentId }) {
            selectedDocumentId = null
        }
    }

    /**
     * Same rule as setMineFilter: a document hidden by the search text is deselected.
     */
    fun onDocumentFilterChange(value: String) {
        documentFilter = value
        if (selectedDocumentId != null && visibleDocuments.none { it.id == selectedDocumentId }) {
            selectedDocumentId = null
        }
    }

    /**
     * Does nothing without a source warehouse.
     */
    private fun loadDocuments() {
        val wh = warehouseId ?: return
        documentsJob?.cancel()
        documentsJob = viewModelScope.launch {
            documents = backend.getDocuments(operation, wh).getOrElse { emptyList() }
        }
    }

    /**
     * Returns silently without a warehouse, without a session user, or when canStart is false. In
     * those cases the callback is never called.
     */
    fun start(onStarted: (draftId: String) -> Unit) {
        val wh = warehouseId ?: return
        val user = sessionManager.current?.user ?: return
        if (!canStart) return
        val docId = if (needsDocument) selectedDocumentId else null
        // The plan is the chosen document's items. It is empty when no document is needed or
        // chosen, or when the id is not in the loaded list.
        val plan = docId?.let { id -> documents.firstOrNull { it.id == id }?.items }.orEmpty()
        busy = true
        viewModelScope.launch {
            // Looked up in the loaded reasons. An id not found there gives null for both reasonId
            // and reasonName.
            val selectedReason = reasonId?.let { id -> reasons.firstOrNull { it.id == id } }
            val draftId = draftRepository.createDraft(
                operation = operation,
                sourceWarehouseId = wh,
                userId = user.id,
                warehouseFromId = if (needsSecondWarehouse) wh else null,
                destinationWarehouseId = if (needsSecondWarehouse) warehouseToId else null,
                documentId = docId,
                documentPlan = plan,
                priceTypeId = if (needsPriceType) priceTypeId else null,
                returnKind = when {
                    // Return kind and assembly mode share one parameter as enum names; the return
                    // kind wins if both flags are set.
                    needsReturnKind -> returnKind.name
                    needsComplectationKind -> complectationKind.name
                    else -> null
                },
                reasonId = selectedReason?.takeIf { operation.usesReason }?.id,
                reasonName = selectedReason?.takeIf { operation.usesReason }?.name,
                partnerId = if (needsPartner) partnerId else null,
                partnerName = if (needsPartner) selectedPartner?.name else null,
                incomingNumber = if (needsPartner) incomingNumber.trim().ifEmpty { null } else null,
                incomingDate = if (needsPartner) incomingDate.trim().ifEmpty { null } else null,
                incomingKind = if (needsPartner) incomingKind.name else null,
            )
            // Cleared only after createDraft has returned the id.
            busy = false
            onStarted(draftId)
        }
    }
}

/**
 * With onlyMine on, a document is visible when it is unassigned or assigned to the login, trimmed
 * and ignoring case. For example, assignedTo " A1 " matches login "a1", and a blank assignedTo is
 * always visible.
 */
fun documentVisibleFor(doc: BaseDocument, login: String?, onlyMine: Boolean): Boolean =
    !onlyMine || (doc.assignedTo?.trim().orEmpty()
        .let { assigned -> assigned.isEmpty() || assigned.equals(login?.trim().orEmpty(), ignoreCase = true) })

/**
 * Case-insensitive substring match on partner or number, so "12" matches number "A-0120". A blank
 * filter matches every document.
 */
fun matchesDocumentFilter(doc: BaseDocument, filter: String): Boolean {
    val f = filter.trim().lowercase()
    return f.isEmpty() ||
        (doc.partner ?: "").lowercase().contains(f) ||
        doc.number.lowercase().contains(f)
}
