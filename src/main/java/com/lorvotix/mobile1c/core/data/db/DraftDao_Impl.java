/*
 * Stores operation drafts in SQLite through Room. Each draft is one draft_operation row keyed by
 * transactionId, plus its draft_line and draft_photo rows, which carry the same transactionId.
 * Each write runs through CoroutinesRoom.execute inside its own transaction. Writes use either the
 * insert and update adapters built in the constructor, or a reusable SharedSQLiteStatement that is
 * acquired, bound by position and released. Reads either run once with a cancellation signal, or
 * return a Flow that re-runs the query whenever Room reports a change to the named table. The
 * status text decides which list a draft appears in: DRAFT and READY count as pending, ERROR as
 * retryable, and ACCEPTED is hidden from observeOperations. Deleting a draft fully takes separate
 * calls for operation, lines and photos, because each statement touches only one table.
 */
package com.lorvotix.mobile1c.core.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Double;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room implementation of DraftDao, written by hand in the form Room 2.6.1 generates (the project
 * has no annotation processor). SQL strings are the DraftDao queries with :params as ?.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DraftDao_Impl implements DraftDao {
  // Every adapter, statement and query below runs against this database. Its beginTransaction,
  // setTransactionSuccessful and endTransaction calls wrap each write, so an exception thrown
  // mid-write is rolled back instead of half-applied.
  private final RoomDatabase __db;

  // Writes a whole operation row with INSERT OR REPLACE. This is what lets upsertOperation
  // overwrite a draft that already has the same transactionId.
  private final EntityInsertionAdapter<DraftOperationEntity> __insertionAdapterOfDraftOperationEntity;

  // Inserts lines with INSERT OR ABORT. An explicit id that already exists makes the insert throw
  // instead of replacing the stored line.
  private final EntityInsertionAdapter<DraftLineEntity> __insertionAdapterOfDraftLineEntity;

  // Photo inserts follow the same rules as line inserts: OR ABORT on conflict, and an id of 0
  // means "assign a new one".
  private final EntityInsertionAdapter<DraftPhotoEntity> __insertionAdapterOfDraftPhotoEntity;

  // Rewrites every column of the draft_operation row whose transactionId matches the entity's.
  private final EntityDeletionOrUpdateAdapter<DraftOperationEntity> __updateAdapterOfDraftOperationEntity;

  // The SharedSQLiteStatements below hold fixed SQL that is compiled when first acquired and then
  // reused. Each method that uses one acquires it, binds values by position, runs it inside a
  // transaction and releases it in a finally block, so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLineQty;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLineQtyPlan;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMarkedLine;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLineCoefficient;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLinePrice;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLineComment;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOperation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLines;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLine;

  private final SharedSQLiteStatement __preparedStmtOfDeletePhoto;

  private final SharedSQLiteStatement __preparedStmtOfDeletePhotos;

  // Only creates the adapters and statements. Their SQL is compiled lazily when a method first
  // acquires them, so building the DAO touches no tables.
  public DraftDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDraftOperationEntity = new EntityInsertionAdapter<DraftOperationEntity>(__db) {
      // createQuery supplies the SQL once, when the adapter first compiles its statement. The
      // compiled statement is then reused for every insert.
      @Override
      @NonNull
      protected String createQuery() {
        // The 22 placeholders follow the column list in order, and bind() below fills them with
        // the same numbering, so adding a column means changing both. On a transactionId conflict
        // SQLite deletes the old row and inserts this one. Every column therefore comes from the
        // new entity, and a field the entity leaves null becomes NULL even if the old row had a
        // value.
        return "INSERT OR REPLACE INTO `draft_operation` (`transactionId`,`operation`,`warehouseId`,`warehouseFromId`,`warehouseToId`,`documentId`,`userId`,`comment`,`status`,`createdAt`,`updatedAt`,`documentNumber`,`lastError`,`priceTypeId`,`subtype`,`reasonId`,`reasonName`,`partnerId`,`partnerName`,`incomingNumber`,`incomingDate`,`incomingKind`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DraftOperationEntity entity) {
        // transactionId, operation, warehouseId, userId, status, createdAt and updatedAt are bound
        // with no null branch, so the entity must always supply them.
        statement.bindString(1, entity.getTransactionId());
        statement.bindString(2, entity.getOperation());
        statement.bindString(3, entity.getWarehouseId());
        // Each nullable column is bound as SQL NULL when its field is null, so clearing a field in
        // the entity clears the column on the next upsert.
        if (entity.getWarehouseFromId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getWarehouseFromId());
        }
        if (entity.getWarehouseToId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getWarehouseToId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDocumentId());
        }
        statement.bindString(7, entity.getUserId());
        if (entity.getComment() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getComment());
        }
        // status is free text. The queries below compare it with the literals DRAFT, READY, ERROR
        // and ACCEPTED, so any other spelling never shows up as pending or retryable.
        statement.bindString(9, entity.getStatus());
        // createdAt and updatedAt are stored as text, and updatedAt orders every draft_operation
        // list in this class. Ordering therefore follows time only while all values share one
        // sortable fixed-width format.
        statement.bindString(10, entity.getCreatedAt());
        statement.bindString(11, entity.getUpdatedAt());
        if (entity.getDocumentNumber() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDocumentNumber());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getLastError());
        }
        if (entity.getPriceTypeId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPriceTypeId());
        }
        if (entity.getSubtype() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSubtype());
        }
        if (entity.getReasonId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getReasonId());
        }
        if (entity.getReasonName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getReasonName());
        }
        if (entity.getPartnerId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getPartnerId());
        }
        if (entity.getPartnerName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getPartnerName());
        }
        if (entity.getIncomingNumber() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getIncomingNumber());
        }
        if (entity.getIncomingDate() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getIncomingDate());
        }
        if (entity.getIncomingKind() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getIncomingKind());
        }
      }
    };
    this.__insertionAdapterOfDraftLineEntity = new EntityInsertionAdapter<DraftLineEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `draft_line` (`id`,`transactionId`,`lineId`,`itemId`,`barcode`,`name`,`qty`,`qtyPlan`,`unitId`,`unitName`,`packageBarcode`,`coefficient`,`markingSystem`,`markingCodesRaw`,`stockOnWarehouse`,`price`,`seriesId`,`seriesNumber`,`comment`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // bind fills 19 placeholders in column order. Placeholder 1 receives the raw id even when it
      // is 0, because the nullif in the SQL is what gives 0 its "new row" meaning.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DraftLineEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTransactionId());
        if (entity.getLineId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLineId());
        }
        statement.bindString(4, entity.getItemId());
        statement.bindString(5, entity.getBarcode());
        statement.bindString(6, entity.getName());
        // qty and coefficient are always bound as numbers, while qtyPlan, stockOnWarehouse and
        // price may be stored as NULL. That difference is why the readers below check isNull only
        // for the last three.
        statement.bindDouble(7, entity.getQty());
        if (entity.getQtyPlan() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getQtyPlan());
        }
        statement.bindString(9, entity.getUnitId());
        statement.bindString(10, entity.getUnitName());
        if (entity.getPackageBarcode() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPackageBarcode());
        }
        statement.bindDouble(12, entity.getCoefficient());
        if (entity.getMarkingSystem() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getMarkingSystem());
        }
        if (entity.getMarkingCodesRaw() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getMarkingCodesRaw());
        }
        // A null stock is stored as NULL. Later, updateLineQty and updateMarkedLine can fill it
        // in, but when their stock argument is null they leave the stored value as it is.
        if (entity.getStockOnWarehouse() == null) {
          statement.bindNull(15);
        } else {
          statement.bindDouble(15, entity.getStockOnWarehouse());
        }
        if (entity.getPrice() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, entity.getPrice());
        }
        if (entity.getSeriesId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getSeriesId());
        }
        if (entity.getSeriesNumber() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getSeriesNumber());
        }
        if (entity.getComment() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getComment());
        }
      }
    };
    this.__insertionAdapterOfDraftPhotoEntity = new EntityInsertionAdapter<DraftPhotoEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same zero-id rule as draft_line. Here lineId is a nullable integer column, not the text
        // lineId column of draft_line.
        return "INSERT OR ABORT INTO `draft_photo` (`id`,`transactionId`,`lineId`,`path`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DraftPhotoEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTransactionId());
        if (entity.getLineId() == null) {
          statement.bindNull(3);
        } else {
          // A photo's lineId is bound with bindLong, so it holds a number or NULL, never text.
          statement.bindLong(3, entity.getLineId());
        }
        statement.bindString(4, entity.getPath());
        statement.bindString(5, entity.getCreatedAt());
      }
    };
    // handle() binds one entity through bind() below and runs the UPDATE. It returns how many rows
    // changed, which updateOperation does not use.
    this.__updateAdapterOfDraftOperationEntity = new EntityDeletionOrUpdateAdapter<DraftOperationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets all 22 columns, including transactionId itself, and placeholder 23 selects the row
        // by its current transactionId. An entity whose transactionId matches no row changes
        // nothing and raises no error; OR ABORT makes a constraint failure abort the statement.
        return "UPDATE OR ABORT `draft_operation` SET `transactionId` = ?,`operation` = ?,`warehouseId` = ?,`warehouseFromId` = ?,`warehouseToId` = ?,`documentId` = ?,`userId` = ?,`comment` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ?,`documentNumber` = ?,`lastError` = ?,`priceTypeId` = ?,`subtype` = ?,`reasonId` = ?,`reasonName` = ?,`partnerId` = ?,`partnerName` = ?,`incomingNumber` = ?,`incomingDate` = ?,`incomingKind` = ? WHERE `transactionId` = ?";
      }

      // Placeholders 1 to 22 are bound exactly as in the insert adapter; only placeholder 23, the
      // key, is extra.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DraftOperationEntity entity) {
        statement.bindString(1, entity.getTransactionId());
        statement.bindString(2, entity.getOperation());
        statement.bindString(3, entity.getWarehouseId());
        if (entity.getWarehouseFromId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getWarehouseFromId());
        }
        if (entity.getWarehouseToId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getWarehouseToId());
        }
        if (entity.getDocumentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDocumentId());
        }
        statement.bindString(7, entity.getUserId());
        if (entity.getComment() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getComment());
        }
        statement.bindString(9, entity.getStatus());
        statement.bindString(10, entity.getCreatedAt());
        statement.bindString(11, entity.getUpdatedAt());
        if (entity.getDocumentNumber() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDocumentNumber());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getLastError());
        }
        if (entity.getPriceTypeId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPriceTypeId());
        }
        if (entity.getSubtype() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSubtype());
        }
        if (entity.getReasonId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getReasonId());
        }
        if (entity.getReasonName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getReasonName());
        }
        if (entity.getPartnerId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getPartnerId());
        }
        if (entity.getPartnerName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getPartnerName());
        }
        if (entity.getIncomingNumber() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getIncomingNumber());
        }
        if (entity.getIncomingDate() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getIncomingDate());
        }
        if (entity.getIncomingKind() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getIncomingKind());
        }
        // Placeholder 23 repeats the value bound at 1, so an update can rewrite every other column
        // but can never move a draft to a different transactionId.
        statement.bindString(23, entity.getTransactionId());
      }
    };
    this.__preparedStmtOfUpdateLineQty = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // COALESCE(?, stockOnWarehouse) keeps the stored stock when the stock argument is NULL,
        // while qty is always overwritten. With 5.0 stored, updateLineQty(id, 3.0, null) leaves
        // the stock at 5.0, while updateLineQty(id, 3.0, 4.0) stores 4.0.
        final String _query = "UPDATE draft_line SET qty = ?, stockOnWarehouse = COALESCE(?, stockOnWarehouse) WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLineQtyPlan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // qtyPlan has no COALESCE here, so binding NULL clears the planned quantity instead of
        // keeping it.
        final String _query = "UPDATE draft_line SET qtyPlan = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMarkedLine = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same stock rule as the qty update. markingCodesRaw is always overwritten in the same
        // statement, so qty and the code list change together or not at all.
        final String _query = "UPDATE draft_line SET qty = ?, markingCodesRaw = ?, stockOnWarehouse = COALESCE(?, stockOnWarehouse) WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLineCoefficient = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE draft_line SET coefficient = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLinePrice = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // price has no COALESCE, and updateLinePrice binds it from a primitive double, so a price
        // can be replaced here but never cleared.
        final String _query = "UPDATE draft_line SET price = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLineComment = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE draft_line SET comment = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOperation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only the operation row. Its lines and photos stay in their tables until
        // deleteLines and deletePhotos run for the same transactionId.
        final String _query = "DELETE FROM draft_operation WHERE transactionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLines = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM draft_line WHERE transactionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLine = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes one line by its integer row id, not by the text lineId column. Rows in
        // draft_photo are not touched by this statement.
        final String _query = "DELETE FROM draft_line WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePhoto = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes one photo row by id, while the statement below removes every photo of a
        // transaction. Neither statement deletes the image file named in path.
        final String _query = "DELETE FROM draft_photo WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePhotos = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM draft_photo WHERE transactionId = ?";
        return _query;
      }
    };
  }

  // Passing true runs the callable on Room's transaction dispatcher, and the explicit transaction
  // means a throwing insert skips setTransactionSuccessful and is rolled back. Calling this again
  // with the same transactionId replaces the whole row.
  @Override
  public Object upsertOperation(final DraftOperationEntity op, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction is opened inside the callable, so it lives on the same thread as the
        // insert it protects.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDraftOperationEntity.insert(op);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getOperation(final String txId, final Continuation<? super DraftOperationEntity> $completion) {
    final String _sql = "SELECT * FROM draft_operation WHERE transactionId = ?";
    // acquire takes a pooled query object sized for one argument. release returns it to the pool,
    // which is why every path of this call must release it exactly once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, txId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means this read needs no transaction. The cancellation signal lets Room abort
    // the running query if the calling coroutine is cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DraftOperationEntity>() {
      @Override
      @Nullable
      public DraftOperationEntity call() throws Exception {
        // SELECT * returns columns in table order, so each index is looked up by name.
        // getColumnIndexOrThrow fails the read outright if a column named here is missing from the
        // table.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseId");
          final int _cursorIndexOfWarehouseFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseFromId");
          final int _cursorIndexOfWarehouseToId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseToId");
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDocumentNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "documentNumber");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfPriceTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTypeId");
          final int _cursorIndexOfSubtype = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
          final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonId");
          final int _cursorIndexOfReasonName = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonName");
          final int _cursorIndexOfPartnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerId");
          final int _cursorIndexOfPartnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerName");
          final int _cursorIndexOfIncomingNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingNumber");
          final int _cursorIndexOfIncomingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingDate");
          final int _cursorIndexOfIncomingKind = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingKind");
          final DraftOperationEntity _result;
          // Only the first row is read. When no draft has this transactionId, the method returns
          // null and the caller has to handle that.
          if (_cursor.moveToFirst()) {
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpWarehouseId;
            _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            final String _tmpWarehouseFromId;
            // Each nullable column goes through isNull before being read. The mandatory columns
            // above are read directly.
            if (_cursor.isNull(_cursorIndexOfWarehouseFromId)) {
              _tmpWarehouseFromId = null;
            } else {
              _tmpWarehouseFromId = _cursor.getString(_cursorIndexOfWarehouseFromId);
            }
            final String _tmpWarehouseToId;
            if (_cursor.isNull(_cursorIndexOfWarehouseToId)) {
              _tmpWarehouseToId = null;
            } else {
              _tmpWarehouseToId = _cursor.getString(_cursorIndexOfWarehouseToId);
            }
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpComment;
            if (_cursor.isNull(_cursorIndexOfComment)) {
              _tmpComment = null;
            } else {
              _tmpComment = _cursor.getString(_cursorIndexOfComment);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpDocumentNumber;
            if (_cursor.isNull(_cursorIndexOfDocumentNumber)) {
              _tmpDocumentNumber = null;
            } else {
              _tmpDocumentNumber = _cursor.getString(_cursorIndexOfDocumentNumber);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpPriceTypeId;
            if (_cursor.isNull(_cursorIndexOfPriceTypeId)) {
              _tmpPriceTypeId = null;
            } else {
              _tmpPriceTypeId = _cursor.getString(_cursorIndexOfPriceTypeId);
            }
            final String _tmpSubtype;
            if (_cursor.isNull(_cursorIndexOfSubtype)) {
              _tmpSubtype = null;
            } else {
              _tmpSubtype = _cursor.getString(_cursorIndexOfSubtype);
            }
            final String _tmpReasonId;
            if (_cursor.isNull(_cursorIndexOfReasonId)) {
              _tmpReasonId = null;
            } else {
              _tmpReasonId = _cursor.getString(_cursorIndexOfReasonId);
            }
            final String _tmpReasonName;
            if (_cursor.isNull(_cursorIndexOfReasonName)) {
              _tmpReasonName = null;
            } else {
              _tmpReasonName = _cursor.getString(_cursorIndexOfReasonName);
            }
            final String _tmpPartnerId;
            if (_cursor.isNull(_cursorIndexOfPartnerId)) {
              _tmpPartnerId = null;
            } else {
              _tmpPartnerId = _cursor.getString(_cursorIndexOfPartnerId);
            }
            final String _tmpPartnerName;
            if (_cursor.isNull(_cursorIndexOfPartnerName)) {
              _tmpPartnerName = null;
            } else {
              _tmpPartnerName = _cursor.getString(_cursorIndexOfPartnerName);
            }
            final String _tmpIncomingNumber;
            if (_cursor.isNull(_cursorIndexOfIncomingNumber)) {
              _tmpIncomingNumber = null;
            } else {
              _tmpIncomingNumber = _cursor.getString(_cursorIndexOfIncomingNumber);
            }
            final String _tmpIncomingDate;
            if (_cursor.isNull(_cursorIndexOfIncomingDate)) {
              _tmpIncomingDate = null;
            } else {
              _tmpIncomingDate = _cursor.getString(_cursorIndexOfIncomingDate);
            }
            final String _tmpIncomingKind;
            if (_cursor.isNull(_cursorIndexOfIncomingKind)) {
              _tmpIncomingKind = null;
            } else {
              _tmpIncomingKind = _cursor.getString(_cursorIndexOfIncomingKind);
            }
            // Arguments follow the entity constructor's order, which matches the INSERT column
            // order. Two String arguments swapped here would still compile and would put values
            // into the wrong fields.
            _result = new DraftOperationEntity(_tmpTransactionId,_tmpOperation,_tmpWarehouseId,_tmpWarehouseFromId,_tmpWarehouseToId,_tmpDocumentId,_tmpUserId,_tmpComment,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpDocumentNumber,_tmpLastError,_tmpPriceTypeId,_tmpSubtype,_tmpReasonId,_tmpReasonName,_tmpPartnerId,_tmpPartnerName,_tmpIncomingNumber,_tmpIncomingDate,_tmpIncomingKind);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // This query runs once, so the cursor and the pooled statement are both freed as soon as
          // the row is copied out.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<DraftOperationEntity>> observeOperations() {
    // Lists every draft except ACCEPTED ones, most recently updated first, because updatedAt is
    // compared as text in descending order.
    final String _sql = "SELECT * FROM draft_operation WHERE status != 'ACCEPTED' ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow re-runs the callable whenever Room marks draft_operation as changed, and emits the
    // full list each time. Changes to draft_line or draft_photo do not trigger it.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"draft_operation"}, new Callable<List<DraftOperationEntity>>() {
      @Override
      @NonNull
      public List<DraftOperationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseId");
          final int _cursorIndexOfWarehouseFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseFromId");
          final int _cursorIndexOfWarehouseToId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseToId");
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDocumentNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "documentNumber");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfPriceTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTypeId");
          final int _cursorIndexOfSubtype = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
          final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonId");
          final int _cursorIndexOfReasonName = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonName");
          final int _cursorIndexOfPartnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerId");
          final int _cursorIndexOfPartnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerName");
          final int _cursorIndexOfIncomingNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingNumber");
          final int _cursorIndexOfIncomingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingDate");
          final int _cursorIndexOfIncomingKind = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingKind");
          // The list is presized to the row count. An empty table yields an empty list, never
          // null.
          final List<DraftOperationEntity> _result = new ArrayList<DraftOperationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftOperationEntity _item;
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpWarehouseId;
            _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            final String _tmpWarehouseFromId;
            if (_cursor.isNull(_cursorIndexOfWarehouseFromId)) {
              _tmpWarehouseFromId = null;
            } else {
              _tmpWarehouseFromId = _cursor.getString(_cursorIndexOfWarehouseFromId);
            }
            final String _tmpWarehouseToId;
            if (_cursor.isNull(_cursorIndexOfWarehouseToId)) {
              _tmpWarehouseToId = null;
            } else {
              _tmpWarehouseToId = _cursor.getString(_cursorIndexOfWarehouseToId);
            }
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpComment;
            if (_cursor.isNull(_cursorIndexOfComment)) {
              _tmpComment = null;
            } else {
              _tmpComment = _cursor.getString(_cursorIndexOfComment);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpDocumentNumber;
            if (_cursor.isNull(_cursorIndexOfDocumentNumber)) {
              _tmpDocumentNumber = null;
            } else {
              _tmpDocumentNumber = _cursor.getString(_cursorIndexOfDocumentNumber);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpPriceTypeId;
            if (_cursor.isNull(_cursorIndexOfPriceTypeId)) {
              _tmpPriceTypeId = null;
            } else {
              _tmpPriceTypeId = _cursor.getString(_cursorIndexOfPriceTypeId);
            }
            final String _tmpSubtype;
            if (_cursor.isNull(_cursorIndexOfSubtype)) {
              _tmpSubtype = null;
            } else {
              _tmpSubtype = _cursor.getString(_cursorIndexOfSubtype);
            }
            final String _tmpReasonId;
            if (_cursor.isNull(_cursorIndexOfReasonId)) {
              _tmpReasonId = null;
            } else {
              _tmpReasonId = _cursor.getString(_cursorIndexOfReasonId);
            }
            final String _tmpReasonName;
            if (_cursor.isNull(_cursorIndexOfReasonName)) {
              _tmpReasonName = null;
            } else {
              _tmpReasonName = _cursor.getString(_cursorIndexOfReasonName);
            }
            final String _tmpPartnerId;
            if (_cursor.isNull(_cursorIndexOfPartnerId)) {
              _tmpPartnerId = null;
            } else {
              _tmpPartnerId = _cursor.getString(_cursorIndexOfPartnerId);
            }
            final String _tmpPartnerName;
            if (_cursor.isNull(_cursorIndexOfPartnerName)) {
              _tmpPartnerName = null;
            } else {
              _tmpPartnerName = _cursor.getString(_cursorIndexOfPartnerName);
            }
            final String _tmpIncomingNumber;
            if (_cursor.isNull(_cursorIndexOfIncomingNumber)) {
              _tmpIncomingNumber = null;
            } else {
              _tmpIncomingNumber = _cursor.getString(_cursorIndexOfIncomingNumber);
            }
            final String _tmpIncomingDate;
            if (_cursor.isNull(_cursorIndexOfIncomingDate)) {
              _tmpIncomingDate = null;
            } else {
              _tmpIncomingDate = _cursor.getString(_cursorIndexOfIncomingDate);
            }
            final String _tmpIncomingKind;
            if (_cursor.isNull(_cursorIndexOfIncomingKind)) {
              _tmpIncomingKind = null;
            } else {
              _tmpIncomingKind = _cursor.getString(_cursorIndexOfIncomingKind);
            }
            _item = new DraftOperationEntity(_tmpTransactionId,_tmpOperation,_tmpWarehouseId,_tmpWarehouseFromId,_tmpWarehouseToId,_tmpDocumentId,_tmpUserId,_tmpComment,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpDocumentNumber,_tmpLastError,_tmpPriceTypeId,_tmpSubtype,_tmpReasonId,_tmpReasonName,_tmpPartnerId,_tmpPartnerName,_tmpIncomingNumber,_tmpIncomingDate,_tmpIncomingKind);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each emission. The statement stays bound for the next
          // re-query and is released in finalize below.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released when this callable is garbage-collected, that is, once the
        // Flow can no longer re-run the query.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<DraftOperationEntity>> observeByStatus(final List<String> statuses) {
    // Builds the IN list with one placeholder per status, so [DRAFT, ERROR] gives "status IN
    // (?,?)". The list is read once, here, so later changes to the caller's list do not reach the
    // running Flow.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM draft_operation WHERE status IN (");
    final int _inputSize = statuses.size();
    // An empty statuses list produces "IN ()". SQLite evaluates that as false, so the Flow emits
    // only empty lists.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY updatedAt DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : statuses) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // The callable reuses the statement bound above, so every re-run after a draft_operation
    // change filters on the same statuses.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"draft_operation"}, new Callable<List<DraftOperationEntity>>() {
      @Override
      @NonNull
      public List<DraftOperationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseId");
          final int _cursorIndexOfWarehouseFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseFromId");
          final int _cursorIndexOfWarehouseToId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseToId");
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDocumentNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "documentNumber");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfPriceTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTypeId");
          final int _cursorIndexOfSubtype = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
          final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonId");
          final int _cursorIndexOfReasonName = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonName");
          final int _cursorIndexOfPartnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerId");
          final int _cursorIndexOfPartnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerName");
          final int _cursorIndexOfIncomingNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingNumber");
          final int _cursorIndexOfIncomingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingDate");
          final int _cursorIndexOfIncomingKind = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingKind");
          final List<DraftOperationEntity> _result = new ArrayList<DraftOperationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftOperationEntity _item;
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpWarehouseId;
            _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            final String _tmpWarehouseFromId;
            if (_cursor.isNull(_cursorIndexOfWarehouseFromId)) {
              _tmpWarehouseFromId = null;
            } else {
              _tmpWarehouseFromId = _cursor.getString(_cursorIndexOfWarehouseFromId);
            }
            final String _tmpWarehouseToId;
            if (_cursor.isNull(_cursorIndexOfWarehouseToId)) {
              _tmpWarehouseToId = null;
            } else {
              _tmpWarehouseToId = _cursor.getString(_cursorIndexOfWarehouseToId);
            }
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpComment;
            if (_cursor.isNull(_cursorIndexOfComment)) {
              _tmpComment = null;
            } else {
              _tmpComment = _cursor.getString(_cursorIndexOfComment);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpDocumentNumber;
            if (_cursor.isNull(_cursorIndexOfDocumentNumber)) {
              _tmpDocumentNumber = null;
            } else {
              _tmpDocumentNumber = _cursor.getString(_cursorIndexOfDocumentNumber);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpPriceTypeId;
            if (_cursor.isNull(_cursorIndexOfPriceTypeId)) {
              _tmpPriceTypeId = null;
            } else {
              _tmpPriceTypeId = _cursor.getString(_cursorIndexOfPriceTypeId);
            }
            final String _tmpSubtype;
            if (_cursor.isNull(_cursorIndexOfSubtype)) {
              _tmpSubtype = null;
            } else {
              _tmpSubtype = _cursor.getString(_cursorIndexOfSubtype);
            }
            final String _tmpReasonId;
            if (_cursor.isNull(_cursorIndexOfReasonId)) {
              _tmpReasonId = null;
            } else {
              _tmpReasonId = _cursor.getString(_cursorIndexOfReasonId);
            }
            final String _tmpReasonName;
            if (_cursor.isNull(_cursorIndexOfReasonName)) {
              _tmpReasonName = null;
            } else {
              _tmpReasonName = _cursor.getString(_cursorIndexOfReasonName);
            }
            final String _tmpPartnerId;
            if (_cursor.isNull(_cursorIndexOfPartnerId)) {
              _tmpPartnerId = null;
            } else {
              _tmpPartnerId = _cursor.getString(_cursorIndexOfPartnerId);
            }
            final String _tmpPartnerName;
            if (_cursor.isNull(_cursorIndexOfPartnerName)) {
              _tmpPartnerName = null;
            } else {
              _tmpPartnerName = _cursor.getString(_cursorIndexOfPartnerName);
            }
            final String _tmpIncomingNumber;
            if (_cursor.isNull(_cursorIndexOfIncomingNumber)) {
              _tmpIncomingNumber = null;
            } else {
              _tmpIncomingNumber = _cursor.getString(_cursorIndexOfIncomingNumber);
            }
            final String _tmpIncomingDate;
            if (_cursor.isNull(_cursorIndexOfIncomingDate)) {
              _tmpIncomingDate = null;
            } else {
              _tmpIncomingDate = _cursor.getString(_cursorIndexOfIncomingDate);
            }
            final String _tmpIncomingKind;
            if (_cursor.isNull(_cursorIndexOfIncomingKind)) {
              _tmpIncomingKind = null;
            } else {
              _tmpIncomingKind = _cursor.getString(_cursorIndexOfIncomingKind);
            }
            _item = new DraftOperationEntity(_tmpTransactionId,_tmpOperation,_tmpWarehouseId,_tmpWarehouseFromId,_tmpWarehouseToId,_tmpDocumentId,_tmpUserId,_tmpComment,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpDocumentNumber,_tmpLastError,_tmpPriceTypeId,_tmpSubtype,_tmpReasonId,_tmpReasonName,_tmpPartnerId,_tmpPartnerName,_tmpIncomingNumber,_tmpIncomingDate,_tmpIncomingKind);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getPendingOperations(final Continuation<? super List<DraftOperationEntity>> $completion) {
    // Uses the same DRAFT/READY filter as observePendingCount but orders by oldest updatedAt
    // first. Pending drafts therefore come out in the order they were last changed.
    final String _sql = "SELECT * FROM draft_operation WHERE status IN ('DRAFT', 'READY') ORDER BY updatedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A one-time snapshot with cancellation support. Drafts saved after the query runs are not in
    // the returned list.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DraftOperationEntity>>() {
      @Override
      @NonNull
      public List<DraftOperationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseId");
          final int _cursorIndexOfWarehouseFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseFromId");
          final int _cursorIndexOfWarehouseToId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseToId");
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDocumentNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "documentNumber");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfPriceTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTypeId");
          final int _cursorIndexOfSubtype = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
          final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonId");
          final int _cursorIndexOfReasonName = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonName");
          final int _cursorIndexOfPartnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerId");
          final int _cursorIndexOfPartnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerName");
          final int _cursorIndexOfIncomingNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingNumber");
          final int _cursorIndexOfIncomingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingDate");
          final int _cursorIndexOfIncomingKind = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingKind");
          final List<DraftOperationEntity> _result = new ArrayList<DraftOperationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftOperationEntity _item;
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpWarehouseId;
            _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            final String _tmpWarehouseFromId;
            if (_cursor.isNull(_cursorIndexOfWarehouseFromId)) {
              _tmpWarehouseFromId = null;
            } else {
              _tmpWarehouseFromId = _cursor.getString(_cursorIndexOfWarehouseFromId);
            }
            final String _tmpWarehouseToId;
            if (_cursor.isNull(_cursorIndexOfWarehouseToId)) {
              _tmpWarehouseToId = null;
            } else {
              _tmpWarehouseToId = _cursor.getString(_cursorIndexOfWarehouseToId);
            }
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpComment;
            if (_cursor.isNull(_cursorIndexOfComment)) {
              _tmpComment = null;
            } else {
              _tmpComment = _cursor.getString(_cursorIndexOfComment);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpDocumentNumber;
            if (_cursor.isNull(_cursorIndexOfDocumentNumber)) {
              _tmpDocumentNumber = null;
            } else {
              _tmpDocumentNumber = _cursor.getString(_cursorIndexOfDocumentNumber);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpPriceTypeId;
            if (_cursor.isNull(_cursorIndexOfPriceTypeId)) {
              _tmpPriceTypeId = null;
            } else {
              _tmpPriceTypeId = _cursor.getString(_cursorIndexOfPriceTypeId);
            }
            final String _tmpSubtype;
            if (_cursor.isNull(_cursorIndexOfSubtype)) {
              _tmpSubtype = null;
            } else {
              _tmpSubtype = _cursor.getString(_cursorIndexOfSubtype);
            }
            final String _tmpReasonId;
            if (_cursor.isNull(_cursorIndexOfReasonId)) {
              _tmpReasonId = null;
            } else {
              _tmpReasonId = _cursor.getString(_cursorIndexOfReasonId);
            }
            final String _tmpReasonName;
            if (_cursor.isNull(_cursorIndexOfReasonName)) {
              _tmpReasonName = null;
            } else {
              _tmpReasonName = _cursor.getString(_cursorIndexOfReasonName);
            }
            final String _tmpPartnerId;
            if (_cursor.isNull(_cursorIndexOfPartnerId)) {
              _tmpPartnerId = null;
            } else {
              _tmpPartnerId = _cursor.getString(_cursorIndexOfPartnerId);
            }
            final String _tmpPartnerName;
            if (_cursor.isNull(_cursorIndexOfPartnerName)) {
              _tmpPartnerName = null;
            } else {
              _tmpPartnerName = _cursor.getString(_cursorIndexOfPartnerName);
            }
            final String _tmpIncomingNumber;
            if (_cursor.isNull(_cursorIndexOfIncomingNumber)) {
              _tmpIncomingNumber = null;
            } else {
              _tmpIncomingNumber = _cursor.getString(_cursorIndexOfIncomingNumber);
            }
            final String _tmpIncomingDate;
            if (_cursor.isNull(_cursorIndexOfIncomingDate)) {
              _tmpIncomingDate = null;
            } else {
              _tmpIncomingDate = _cursor.getString(_cursorIndexOfIncomingDate);
            }
            final String _tmpIncomingKind;
            if (_cursor.isNull(_cursorIndexOfIncomingKind)) {
              _tmpIncomingKind = null;
            } else {
              _tmpIncomingKind = _cursor.getString(_cursorIndexOfIncomingKind);
            }
            _item = new DraftOperationEntity(_tmpTransactionId,_tmpOperation,_tmpWarehouseId,_tmpWarehouseFromId,_tmpWarehouseToId,_tmpDocumentId,_tmpUserId,_tmpComment,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpDocumentNumber,_tmpLastError,_tmpPriceTypeId,_tmpSubtype,_tmpReasonId,_tmpReasonName,_tmpPartnerId,_tmpPartnerName,_tmpIncomingNumber,_tmpIncomingDate,_tmpIncomingKind);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released here because this statement serves only this single read, unlike the Flow
          // queries that keep theirs.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Integer> observePendingCount() {
    // Counts the same DRAFT and READY rows that getPendingOperations returns. The count drops as
    // soon as a draft moves to ERROR or ACCEPTED.
    final String _sql = "SELECT COUNT(*) FROM draft_operation WHERE status IN ('DRAFT', 'READY')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-counts on every change to draft_operation, including edits that leave status untouched.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"draft_operation"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is the only column, so it is read by position 0. The else branch returning
            // 0 covers an empty cursor.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getRetryableOperations(final Continuation<? super List<DraftOperationEntity>> $completion) {
    // Picks only ERROR drafts, oldest updatedAt first. DRAFT, READY and ACCEPTED rows are left to
    // the other queries.
    final String _sql = "SELECT * FROM draft_operation WHERE status = 'ERROR' ORDER BY updatedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DraftOperationEntity>>() {
      @Override
      @NonNull
      public List<DraftOperationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfWarehouseId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseId");
          final int _cursorIndexOfWarehouseFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseFromId");
          final int _cursorIndexOfWarehouseToId = CursorUtil.getColumnIndexOrThrow(_cursor, "warehouseToId");
          final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDocumentNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "documentNumber");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfPriceTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "priceTypeId");
          final int _cursorIndexOfSubtype = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
          final int _cursorIndexOfReasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonId");
          final int _cursorIndexOfReasonName = CursorUtil.getColumnIndexOrThrow(_cursor, "reasonName");
          final int _cursorIndexOfPartnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerId");
          final int _cursorIndexOfPartnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerName");
          final int _cursorIndexOfIncomingNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingNumber");
          final int _cursorIndexOfIncomingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingDate");
          final int _cursorIndexOfIncomingKind = CursorUtil.getColumnIndexOrThrow(_cursor, "incomingKind");
          final List<DraftOperationEntity> _result = new ArrayList<DraftOperationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftOperationEntity _item;
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpWarehouseId;
            _tmpWarehouseId = _cursor.getString(_cursorIndexOfWarehouseId);
            final String _tmpWarehouseFromId;
            if (_cursor.isNull(_cursorIndexOfWarehouseFromId)) {
              _tmpWarehouseFromId = null;
            } else {
              _tmpWarehouseFromId = _cursor.getString(_cursorIndexOfWarehouseFromId);
            }
            final String _tmpWarehouseToId;
            if (_cursor.isNull(_cursorIndexOfWarehouseToId)) {
              _tmpWarehouseToId = null;
            } else {
              _tmpWarehouseToId = _cursor.getString(_cursorIndexOfWarehouseToId);
            }
            final String _tmpDocumentId;
            if (_cursor.isNull(_cursorIndexOfDocumentId)) {
              _tmpDocumentId = null;
            } else {
              _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
            }
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpComment;
            if (_cursor.isNull(_cursorIndexOfComment)) {
              _tmpComment = null;
            } else {
              _tmpComment = _cursor.getString(_cursorIndexOfComment);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpDocumentNumber;
            if (_cursor.isNull(_cursorIndexOfDocumentNumber)) {
              _tmpDocumentNumber = null;
            } else {
              _tmpDocumentNumber = _cursor.getString(_cursorIndexOfDocumentNumber);
            }
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final String _tmpPriceTypeId;
            if (_cursor.isNull(_cursorIndexOfPriceTypeId)) {
              _tmpPriceTypeId = null;
            } else {
              _tmpPriceTypeId = _cursor.getString(_cursorIndexOfPriceTypeId);
            }
            final String _tmpSubtype;
            if (_cursor.isNull(_cursorIndexOfSubtype)) {
              _tmpSubtype = null;
            } else {
              _tmpSubtype = _cursor.getString(_cursorIndexOfSubtype);
            }
            final String _tmpReasonId;
            if (_cursor.isNull(_cursorIndexOfReasonId)) {
              _tmpReasonId = null;
            } else {
              _tmpReasonId = _cursor.getString(_cursorIndexOfReasonId);
            }
            final String _tmpReasonName;
            if (_cursor.isNull(_cursorIndexOfReasonName)) {
              _tmpReasonName = null;
            } else {
              _tmpReasonName = _cursor.getString(_cursorIndexOfReasonName);
            }
            final String _tmpPartnerId;
            if (_cursor.isNull(_cursorIndexOfPartnerId)) {
              _tmpPartnerId = null;
            } else {
              _tmpPartnerId = _cursor.getString(_cursorIndexOfPartnerId);
            }
            final String _tmpPartnerName;
            if (_cursor.isNull(_cursorIndexOfPartnerName)) {
              _tmpPartnerName = null;
            } else {
              _tmpPartnerName = _cursor.getString(_cursorIndexOfPartnerName);
            }
            final String _tmpIncomingNumber;
            if (_cursor.isNull(_cursorIndexOfIncomingNumber)) {
              _tmpIncomingNumber = null;
            } else {
              _tmpIncomingNumber = _cursor.getString(_cursorIndexOfIncomingNumber);
            }
            final String _tmpIncomingDate;
            if (_cursor.isNull(_cursorIndexOfIncomingDate)) {
              _tmpIncomingDate = null;
            } else {
              _tmpIncomingDate = _cursor.getString(_cursorIndexOfIncomingDate);
            }
            final String _tmpIncomingKind;
            if (_cursor.isNull(_cursorIndexOfIncomingKind)) {
              _tmpIncomingKind = null;
            } else {
              _tmpIncomingKind = _cursor.getString(_cursorIndexOfIncomingKind);
            }
            _item = new DraftOperationEntity(_tmpTransactionId,_tmpOperation,_tmpWarehouseId,_tmpWarehouseFromId,_tmpWarehouseToId,_tmpDocumentId,_tmpUserId,_tmpComment,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpDocumentNumber,_tmpLastError,_tmpPriceTypeId,_tmpSubtype,_tmpReasonId,_tmpReasonName,_tmpPartnerId,_tmpPartnerName,_tmpIncomingNumber,_tmpIncomingDate,_tmpIncomingKind);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateOperation(final DraftOperationEntity op,
      final Continuation<? super Unit> $completion) {
    // Unlike upsertOperation, this never inserts. If no row has the entity's transactionId,
    // nothing is written and the call still completes normally.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the UPDATE adapter inside the transaction. A constraint failure throws,
          // which skips setTransactionSuccessful and rolls the change back.
          __updateAdapterOfDraftOperationEntity.handle(op);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLines(final String txId, final Continuation<? super List<DraftLineEntity>> $completion) {
    // Lines come back in ascending id order. For ids assigned by the nullif rule, that is the
    // order they were inserted.
    final String _sql = "SELECT * FROM draft_line WHERE transactionId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, txId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A snapshot of the lines at call time; observeLines below runs the same query as a live Flow.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DraftLineEntity>>() {
      @Override
      @NonNull
      public List<DraftLineEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfQtyPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "qtyPlan");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unitId");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unitName");
          final int _cursorIndexOfPackageBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "packageBarcode");
          final int _cursorIndexOfCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "coefficient");
          final int _cursorIndexOfMarkingSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "markingSystem");
          final int _cursorIndexOfMarkingCodesRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "markingCodesRaw");
          final int _cursorIndexOfStockOnWarehouse = CursorUtil.getColumnIndexOrThrow(_cursor, "stockOnWarehouse");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeriesNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesNumber");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final List<DraftLineEntity> _result = new ArrayList<DraftLineEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftLineEntity _item;
            final long _tmpId;
            // id is the integer row key, which cannot be NULL, so it is read with getLong without
            // an isNull check.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpLineId;
            if (_cursor.isNull(_cursorIndexOfLineId)) {
              _tmpLineId = null;
            } else {
              _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
            }
            final String _tmpItemId;
            _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpQty;
            _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
            final Double _tmpQtyPlan;
            // getDouble cannot return null, so isNull is checked first. This keeps a missing plan
            // apart from any numeric plan, including zero.
            if (_cursor.isNull(_cursorIndexOfQtyPlan)) {
              _tmpQtyPlan = null;
            } else {
              _tmpQtyPlan = _cursor.getDouble(_cursorIndexOfQtyPlan);
            }
            final String _tmpUnitId;
            _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            final String _tmpUnitName;
            _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            final String _tmpPackageBarcode;
            if (_cursor.isNull(_cursorIndexOfPackageBarcode)) {
              _tmpPackageBarcode = null;
            } else {
              _tmpPackageBarcode = _cursor.getString(_cursorIndexOfPackageBarcode);
            }
            final double _tmpCoefficient;
            _tmpCoefficient = _cursor.getDouble(_cursorIndexOfCoefficient);
            final String _tmpMarkingSystem;
            if (_cursor.isNull(_cursorIndexOfMarkingSystem)) {
              _tmpMarkingSystem = null;
            } else {
              _tmpMarkingSystem = _cursor.getString(_cursorIndexOfMarkingSystem);
            }
            final String _tmpMarkingCodesRaw;
            if (_cursor.isNull(_cursorIndexOfMarkingCodesRaw)) {
              _tmpMarkingCodesRaw = null;
            } else {
              _tmpMarkingCodesRaw = _cursor.getString(_cursorIndexOfMarkingCodesRaw);
            }
            final Double _tmpStockOnWarehouse;
            // stockOnWarehouse and price use the same isNull check as qtyPlan, so a stored NULL
            // comes back as null rather than a number.
            if (_cursor.isNull(_cursorIndexOfStockOnWarehouse)) {
              _tmpStockOnWarehouse = null;
            } else {
              _tmpStockOnWarehouse = _cursor.getDouble(_cursorIndexOfStockOnWarehouse);
            }
            final Double _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            }
            final String _tmpSeriesId;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeriesId = null;
            } else {
              _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            }
            final String _tmpSeriesNumber;
            if (_cursor.isNull(_cursorIndexOfSeriesNumber)) {
              _tmpSeriesNumber = null;
            } else {
              _tmpSeriesNumber = _cursor.getString(_cursorIndexOfSeriesNumber);
            }
            final String _tmpComment;
            if (_cursor.isNull(_cursorIndexOfComment)) {
              _tmpComment = null;
            } else {
              _tmpComment = _cursor.getString(_cursorIndexOfComment);
            }
            // markingCodesRaw is handed over as the stored text; nothing in this class splits or
            // checks it.
            _item = new DraftLineEntity(_tmpId,_tmpTransactionId,_tmpLineId,_tmpItemId,_tmpBarcode,_tmpName,_tmpQty,_tmpQtyPlan,_tmpUnitId,_tmpUnitName,_tmpPackageBarcode,_tmpCoefficient,_tmpMarkingSystem,_tmpMarkingCodesRaw,_tmpStockOnWarehouse,_tmpPrice,_tmpSeriesId,_tmpSeriesNumber,_tmpComment);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<DraftLineEntity>> observeLines(final String txId) {
    // Same SQL and row mapping as getLines, but wrapped in a Flow instead of run once.
    final String _sql = "SELECT * FROM draft_line WHERE transactionId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, txId);
    // Re-runs on any change to draft_line, including changes to lines of other transactions, and
    // emits the full list for txId each time.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"draft_line"}, new Callable<List<DraftLineEntity>>() {
      @Override
      @NonNull
      public List<DraftLineEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfQtyPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "qtyPlan");
          final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unitId");
          final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unitName");
          final int _cursorIndexOfPackageBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "packageBarcode");
          final int _cursorIndexOfCoefficient = CursorUtil.getColumnIndexOrThrow(_cursor, "coefficient");
          final int _cursorIndexOfMarkingSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "markingSystem");
          final int _cursorIndexOfMarkingCodesRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "markingCodesRaw");
          final int _cursorIndexOfStockOnWarehouse = CursorUtil.getColumnIndexOrThrow(_cursor, "stockOnWarehouse");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeriesNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesNumber");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final List<DraftLineEntity> _result = new ArrayList<DraftLineEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftLineEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final String _tmpLineId;
            if (_cursor.isNull(_cursorIndexOfLineId)) {
              _tmpLineId = null;
            } else {
              _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
            }
            final String _tmpItemId;
            _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
            final String _tmpBarcode;
            _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpQty;
            _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
            final Double _tmpQtyPlan;
            if (_cursor.isNull(_cursorIndexOfQtyPlan)) {
              _tmpQtyPlan = null;
            } else {
              _tmpQtyPlan = _cursor.getDouble(_cursorIndexOfQtyPlan);
            }
            final String _tmpUnitId;
            _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
            final String _tmpUnitName;
            _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
            final String _tmpPackageBarcode;
            if (_cursor.isNull(_cursorIndexOfPackageBarcode)) {
              _tmpPackageBarcode = null;
            } else {
              _tmpPackageBarcode = _cursor.getString(_cursorIndexOfPackageBarcode);
            }
            final double _tmpCoefficient;
            _tmpCoefficient = _cursor.getDouble(_cursorIndexOfCoefficient);
            final String _tmpMarkingSystem;
            if (_cursor.isNull(_cursorIndexOfMarkingSystem)) {
              _tmpMarkingSystem = null;
            } else {
              _tmpMarkingSystem = _cursor.getString(_cursorIndexOfMarkingSystem);
            }
            final String _tmpMarkingCodesRaw;
            if (_cursor.isNull(_cursorIndexOfMarkingCodesRaw)) {
              _tmpMarkingCodesRaw = null;
            } else {
              _tmpMarkingCodesRaw = _cursor.getString(_cursorIndexOfMarkingCodesRaw);
            }
            final Double _tmpStockOnWarehouse;
            if (_cursor.isNull(_cursorIndexOfStockOnWarehouse)) {
              _tmpStockOnWarehouse = null;
            } else {
              _tmpStockOnWarehouse = _cursor.getDouble(_cursorIndexOfStockOnWarehouse);
            }
            final Double _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            }
            final String _tmpSeriesId;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeriesId = null;
            } else {
              _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            }
            final String _tmpSeriesNumber;
            if (_cursor.isNull(_cursorIndexOfSeriesNumber)) {
              _tmpSeriesNumber = null;
            } else {
              _tmpSeriesNumber = _cursor.getString(_cursorIndexOfSeriesNumber);
            }
            final String _tmpComment;
            if (_cursor.isNull(_cursorIndexOfComment)) {
              _tmpComment = null;
            } else {
              _tmpComment = _cursor.getString(_cursorIndexOfComment);
            }
            _item = new DraftLineEntity(_tmpId,_tmpTransactionId,_tmpLineId,_tmpItemId,_tmpBarcode,_tmpName,_tmpQty,_tmpQtyPlan,_tmpUnitId,_tmpUnitName,_tmpPackageBarcode,_tmpCoefficient,_tmpMarkingSystem,_tmpMarkingCodesRaw,_tmpStockOnWarehouse,_tmpPrice,_tmpSeriesId,_tmpSeriesNumber,_tmpComment);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Frees the statement once the Flow for these lines is gone and the callable is collected.
        _statement.release();
      }
    });
  }

  @Override
  public Object insertLine(final DraftLineEntity line, final Continuation<? super Long> $completion) {
    // Returns the row id of the new line: the one SQLite assigned when the entity's id was 0,
    // otherwise the explicit id. The update and delete methods below address lines by this id.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // A duplicate explicit id makes insertAndReturnId throw. That skips
          // setTransactionSuccessful, so nothing is written.
          final Long _result = __insertionAdapterOfDraftLineEntity.insertAndReturnId(line);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Values are bound before the transaction opens. The outer finally releases the statement
  // whether the update succeeds or throws.
  @Override
  public Object updateLineQty(final long lineId, final double qty, final Double stock, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Position 1 is the new qty, 2 is the stock (NULL keeps the stored value), and 3 is the
        // line's row id.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLineQty.acquire();
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, qty);
        _argIndex = 2;
        if (stock == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindDouble(_argIndex, stock);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lineId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows changed, and that number is dropped.
            // A lineId that matches no row therefore passes without error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLineQty.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateLineQtyPlan(final long lineId, final Double qtyPlan, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLineQtyPlan.acquire();
        int _argIndex = 1;
        // A null qtyPlan binds NULL and clears the plan. A stored plan of 10.0 becomes NULL, and
        // getLines then returns null for it.
        if (qtyPlan == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindDouble(_argIndex, qtyPlan);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, lineId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLineQtyPlan.release(_stmt);
        }
      }
    }, $completion);
  }

  // codes has no null branch, so it must be non-null. qty, codes and the optional stock are
  // written by one UPDATE, so the count and the marking list never get out of step.
  @Override
  public Object updateMarkedLine(final long lineId, final double qty, final String codes, final Double stock, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMarkedLine.acquire();
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, qty);
        _argIndex = 2;
        _stmt.bindString(_argIndex, codes);
        _argIndex = 3;
        if (stock == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindDouble(_argIndex, stock);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, lineId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateMarkedLine.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets only coefficient; qty and every other column of the line keep their stored values.
  @Override
  public Object updateLineCoefficient(final long lineId, final double coefficient, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLineCoefficient.acquire();
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, coefficient);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, lineId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLineCoefficient.release(_stmt);
        }
      }
    }, $completion);
  }

  // Takes a primitive double, so a stored price can be replaced but not set back to NULL through
  // this method.
  @Override
  public Object updateLinePrice(final long lineId, final double price, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLinePrice.acquire();
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, price);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, lineId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLinePrice.release(_stmt);
        }
      }
    }, $completion);
  }

  // A null comment binds NULL and clears the stored comment.
  @Override
  public Object updateLineComment(final long lineId, final String comment, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLineComment.acquire();
        int _argIndex = 1;
        if (comment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, comment);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, lineId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLineComment.release(_stmt);
        }
      }
    }, $completion);
  }

  // Each delete runs in its own transaction. If a later deleteLines or deletePhotos call fails,
  // lines or photos can remain without their operation row.
  @Override
  public Object deleteOperation(final String txId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOperation.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, txId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOperation.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every line of the transaction at once. A transaction with no lines simply changes
  // nothing.
  @Override
  public Object deleteLines(final String txId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLines.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, txId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteLines.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteLine(final long lineId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Expects the integer row id from insertLine or getLines, not the text lineId column.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLine.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, lineId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteLine.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the photo's row id. A photo entity with id 0 always gets a new row because of nullif.
  @Override
  public Object insertPhoto(final DraftPhotoEntity photo, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfDraftPhotoEntity.insertAndReturnId(photo);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Photos come back in ascending id order.
  @Override
  public Object getPhotos(final String txId, final Continuation<? super List<DraftPhotoEntity>> $completion) {
    final String _sql = "SELECT * FROM draft_photo WHERE transactionId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, txId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DraftPhotoEntity>>() {
      @Override
      @NonNull
      public List<DraftPhotoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<DraftPhotoEntity> _result = new ArrayList<DraftPhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftPhotoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            // lineId is read as a nullable Long, so a stored NULL stays null instead of being read
            // as a number.
            final Long _tmpLineId;
            if (_cursor.isNull(_cursorIndexOfLineId)) {
              _tmpLineId = null;
            } else {
              _tmpLineId = _cursor.getLong(_cursorIndexOfLineId);
            }
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            _item = new DraftPhotoEntity(_tmpId,_tmpTransactionId,_tmpLineId,_tmpPath,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<DraftPhotoEntity>> observePhotos(final String txId) {
    final String _sql = "SELECT * FROM draft_photo WHERE transactionId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, txId);
    // Watches draft_photo only, so adding or removing lines does not make this Flow emit again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"draft_photo"}, new Callable<List<DraftPhotoEntity>>() {
      @Override
      @NonNull
      public List<DraftPhotoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTransactionId = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionId");
          final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<DraftPhotoEntity> _result = new ArrayList<DraftPhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DraftPhotoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTransactionId;
            _tmpTransactionId = _cursor.getString(_cursorIndexOfTransactionId);
            final Long _tmpLineId;
            if (_cursor.isNull(_cursorIndexOfLineId)) {
              _tmpLineId = null;
            } else {
              _tmpLineId = _cursor.getLong(_cursorIndexOfLineId);
            }
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            _item = new DraftPhotoEntity(_tmpId,_tmpTransactionId,_tmpLineId,_tmpPath,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A photo id that matches no row deletes nothing and raises no error.
  @Override
  public Object deletePhoto(final long photoId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhoto.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, photoId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePhoto.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every photo row of the transaction. The image files named by their paths are not
  // touched here.
  @Override
  public Object deletePhotos(final String txId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhotos.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, txId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePhotos.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empty because every column maps straight to String, double, Double, long or Long, so no type
  // converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
