/*
 * Room row for table draft_photo, tying a photo file path to a draft's transactionId and
 * optionally to a lineId.
 */
package com.lorvotix.mobile1c.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "draft_photo")
data class DraftPhotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val transactionId: String,
    val lineId: Long? = null,
    val path: String,
    val createdAt: String
)
