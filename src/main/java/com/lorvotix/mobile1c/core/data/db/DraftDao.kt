/*
 * Reads and writes three Room tables linked only by transactionId: draft_operation headers,
 * draft_line lines and draft_photo attachments. Methods returning Flow emit again whenever their
 * table changes, while suspend methods return a single snapshot. Nothing cascades, so removing a
 * document fully takes deleteOperation, deleteLines and deletePhotos together. Statuses are
 * matched as literal strings, so the sets used in these queries must stay in step with the values
 * stored.
 */
package com.lorvotix.mobile1c.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DraftDao {

    /**
     * REPLACE deletes the row with the same transactionId before inserting; draft_line has no
     * foreign key, so its lines stay. updateOperation changes an existing header.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOperation(op: DraftOperationEntity)

    @Query("SELECT * FROM draft_operation WHERE transactionId = :txId")
    suspend fun getOperation(txId: String): DraftOperationEntity?

    @Query("SELECT * FROM draft_operation WHERE status != 'ACCEPTED' ORDER BY updatedAt DESC")
    fun observeOperations(): Flow<List<DraftOperationEntity>>

    /**
     * Room expands the list into one placeholder per element, and an empty list matches no rows.
     */
    @Query("SELECT * FROM draft_operation WHERE status IN (:statuses) ORDER BY updatedAt DESC")
    fun observeByStatus(statuses: List<String>): Flow<List<DraftOperationEntity>>

    /**
     * Oldest first, unlike the observers, which list newest first.
     */
    @Query(
        "SELECT * FROM draft_operation " +
        "WHERE status IN ('DRAFT', 'READY') ORDER BY updatedAt ASC"
    )
    suspend fun getPendingOperations(): List<DraftOperationEntity>

    /**
     * Counts the same DRAFT/READY set that getPendingOperations returns, so change both lists
     * together.
     */
    @Query("SELECT COUNT(*) FROM draft_operation WHERE status IN ('DRAFT', 'READY')")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM draft_operation WHERE status = 'ERROR' ORDER BY updatedAt ASC")
    suspend fun getRetryableOperations(): List<DraftOperationEntity>

    /**
     * Matches by primary key and changes nothing if no such row exists.
     */
    @Update
    suspend fun updateOperation(op: DraftOperationEntity)

    @Query("SELECT * FROM draft_line WHERE transactionId = :txId ORDER BY id ASC")
    suspend fun getLines(txId: String): List<DraftLineEntity>

    @Query("SELECT * FROM draft_line WHERE transactionId = :txId ORDER BY id ASC")
    fun observeLines(txId: String): Flow<List<DraftLineEntity>>

    /**
     * Returns the generated id that the update and delete methods below take as lineId.
     */
    @Insert
    suspend fun insertLine(line: DraftLineEntity): Long

    // Остаток обновляется, только если передан
    @Query(
        "UPDATE draft_line SET qty = :qty, " +
        "stockOnWarehouse = COALESCE(:stock, stockOnWarehouse) WHERE id = :lineId"
    )
    /**
     * Because of COALESCE, a stored stock of 5.0 with stock=null stays 5.0, and stock=3.0 sets
     * 3.0, so this method can never clear stock back to null.
     */
    suspend fun updateLineQty(lineId: Long, qty: Double, stock: Double? = null)

    /**
     * Unlike the qty updates, a null here clears the plan.
     */
    @Query("UPDATE draft_line SET qtyPlan = :qtyPlan WHERE id = :lineId")
    suspend fun updateLineQtyPlan(lineId: Long, qtyPlan: Double?)

    @Query(
        "UPDATE draft_line SET qty = :qty, markingCodesRaw = :codes, " +
        "stockOnWarehouse = COALESCE(:stock, stockOnWarehouse) WHERE id = :lineId"
    )
    /**
     * Replaces the whole codes string, while stock follows the same COALESCE rule as
     * updateLineQty.
     */
    suspend fun updateMarkedLine(lineId: Long, qty: Double, codes: String, stock: Double? = null)

    @Query("UPDATE draft_line SET coefficient = :coefficient WHERE id = :lineId")
    suspend fun updateLineCoefficient(lineId: Long, coefficient: Double)

    @Query("UPDATE draft_line SET price = :price WHERE id = :lineId")
    suspend fun updateLinePrice(lineId: Long, price: Double)

    @Query("UPDATE draft_line SET comment = :comment WHERE id = :lineId")
    suspend fun updateLineComment(lineId: Long, comment: String?)

    /**
     * Removes only the header, and its lines and photos stay until deleteLines and deletePhotos
     * run.
     */
    @Query("DELETE FROM draft_operation WHERE transactionId = :txId")
    suspend fun deleteOperation(txId: String)

    @Query("DELETE FROM draft_line WHERE transactionId = :txId")
    suspend fun deleteLines(txId: String)

    @Query("DELETE FROM draft_line WHERE id = :lineId")
    suspend fun deleteLine(lineId: Long)

    // --- Фото по документу ---

    @Insert
    suspend fun insertPhoto(photo: DraftPhotoEntity): Long

    @Query("SELECT * FROM draft_photo WHERE transactionId = :txId ORDER BY id ASC")
    suspend fun getPhotos(txId: String): List<DraftPhotoEntity>

    @Query("SELECT * FROM draft_photo WHERE transactionId = :txId ORDER BY id ASC")
    fun observePhotos(txId: String): Flow<List<DraftPhotoEntity>>

    /**
     * Deletes only the row, not the file at its path.
     */
    @Query("DELETE FROM draft_photo WHERE id = :photoId")
    suspend fun deletePhoto(photoId: Long)

    @Query("DELETE FROM draft_photo WHERE transactionId = :txId")
    suspend fun deletePhotos(txId: String)

}
