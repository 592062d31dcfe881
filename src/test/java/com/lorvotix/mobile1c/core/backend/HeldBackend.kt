/*
 * Wraps a real OperationBackend by delegation and routes five lookup and send calls through a
 * per-key gate, so a test can keep a chosen call waiting. The test calls hold(key) before
 * triggering the call and release(key) when it should proceed. Keys are the barcode, the search
 * query, "movements <itemId>", "documents <warehouseId>" or "send <transactionId>". The calls and
 * ended lists show in what order calls started and finished, and every other backend method goes
 * straight to the real one.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.OperationType
import kotlinx.coroutines.CompletableDeferred

/**
 * The app's backend with the calls a test holds answering only once it releases them. [calls] lists
 * each call as it starts, [ended] as it answers or is cancelled.
 */
class HeldBackend(private val real: OperationBackend) : OperationBackend by real {
    /**
     * One gate per key; a key with no gate passes at once. Calling hold again for the same key
     * replaces its gate.
     */
    private val gates = mutableMapOf<String, CompletableDeferred<Unit>>()
    val calls = mutableListOf<String>()
    val ended = mutableListOf<String>()

    fun hold(key: String) { gates[key] = CompletableDeferred() }
    /**
     * getValue throws if hold was never called for this key.
     */
    fun release(key: String) { gates.getValue(key).complete(Unit) }

    /**
     * The key is recorded in calls before waiting on the gate. finally adds it to ended whether
     * the call returns, throws, or is cancelled while waiting at await.
     */
    private suspend fun <T> pass(key: String, call: suspend () -> T): T {
        calls += key
        return try { gates[key]?.await(); call() } finally { ended += key }
    }

    override suspend fun getItemByBarcode(barcode: String, warehouseId: String?) = pass(barcode) { real.getItemByBarcode(barcode, warehouseId) }
    override suspend fun searchItems(query: String, warehouseId: String?) = pass(query) { real.searchItems(query, warehouseId) }
    override suspend fun getItemMovements(itemId: String, limit: Int) = pass("movements $itemId") { real.getItemMovements(itemId, limit) }
    override suspend fun getDocuments(operation: OperationType, warehouseId: String?) =
        pass("documents $warehouseId") { real.getDocuments(operation, warehouseId) }
    override suspend fun createOperation(submission: OperationSubmission) = pass("send ${submission.transactionId}") { real.createOperation(submission) }
}
