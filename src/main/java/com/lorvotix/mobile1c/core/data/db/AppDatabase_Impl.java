/*
 * Defines the Room database that stores draft operations in three tables: draft_operation, keyed
 * by transactionId, plus draft_line and draft_photo, which have autoincrement ids and an indexed
 * transactionId. Lines and photos point to their operation only through that transactionId value;
 * the schema declares no foreign keys, so nothing cascades between tables. createOpenHelper
 * supplies a delegate that Room calls to create, drop, validate and open the schema at version 9.
 * The invalidation tracker watches the same three tables. clearAllTables empties them, and
 * draftDao hands out one shared DraftDao_Impl per database instance.
 */
package com.lorvotix.mobile1c.core.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Filled lazily by draftDao; volatile so a thread reading it outside the lock sees either null
  // or a fully constructed DAO.
  private volatile DraftDao _draftDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 9 passed to the delegate is the schema version. The first hash string after the delegate
    // must equal the one createAllTables writes into room_master_table, or opening an existing
    // file fails the identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Every column is TEXT, including createdAt and updatedAt, so timestamps are stored as
        // strings; only the ten NOT NULL columns must be supplied on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `draft_operation` (`transactionId` TEXT NOT NULL, `operation` TEXT NOT NULL, `warehouseId` TEXT NOT NULL, `warehouseFromId` TEXT, `warehouseToId` TEXT, `documentId` TEXT, `userId` TEXT NOT NULL, `comment` TEXT, `status` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `documentNumber` TEXT, `lastError` TEXT, `priceTypeId` TEXT, `subtype` TEXT, `reasonId` TEXT, `reasonName` TEXT, `partnerId` TEXT, `partnerName` TEXT, `incomingNumber` TEXT, `incomingDate` TEXT, `incomingKind` TEXT, PRIMARY KEY(`transactionId`))");
        // qty and coefficient are REAL NOT NULL, while qtyPlan, stockOnWarehouse and price are
        // nullable REAL; lineId here is TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `draft_line` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transactionId` TEXT NOT NULL, `lineId` TEXT, `itemId` TEXT NOT NULL, `barcode` TEXT NOT NULL, `name` TEXT NOT NULL, `qty` REAL NOT NULL, `qtyPlan` REAL, `unitId` TEXT NOT NULL, `unitName` TEXT NOT NULL, `packageBarcode` TEXT, `coefficient` REAL NOT NULL, `markingSystem` TEXT, `markingCodesRaw` TEXT, `stockOnWarehouse` REAL, `price` REAL, `seriesId` TEXT, `seriesNumber` TEXT, `comment` TEXT)");
        // Supports fetching all lines of one operation; its name, uniqueness and column must match
        // the index expected in onValidateSchema, or validation fails.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_draft_line_transactionId` ON `draft_line` (`transactionId`)");
        // In this table lineId is a nullable INTEGER, so a photo can be stored without being tied
        // to any line.
        db.execSQL("CREATE TABLE IF NOT EXISTS `draft_photo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transactionId` TEXT NOT NULL, `lineId` INTEGER, `path` TEXT NOT NULL, `createdAt` TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_draft_photo_transactionId` ON `draft_photo` (`transactionId`)");
        // Row 42 holds the schema identity hash, which Room reads back on later opens to detect a
        // schema that no longer matches this code.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '376f670cfe7d957faf3b91a65260c907')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drop order does not matter because no table references another; the callbacks run after
        // all three tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `draft_operation`");
        db.execSQL("DROP TABLE IF EXISTS `draft_line`");
        db.execSQL("DROP TABLE IF EXISTS `draft_photo`");
        // Read into a local once so the loop uses a single list; it is null when no callbacks were
        // registered, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs for a newly created database file, after the tables exist, so registered callbacks
      // can seed data.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is stored and the invalidation tracker set up before user callbacks run, so
        // those callbacks can already query and observe tables.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Room's standard step before running migrations; the matching post-migrate hook below has
        // nothing to do.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Capacity 22 matches the column count. Each Column takes name, type, NOT NULL flag,
        // primary-key position, default value and a source flag; for example, transactionId with
        // true and 1 is NOT NULL and the first key column, while position 0 marks a non-key
        // column.
        final HashMap<String, TableInfo.Column> _columnsDraftOperation = new HashMap<String, TableInfo.Column>(22);
        _columnsDraftOperation.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 1, null, 1));
        _columnsDraftOperation.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, 1));
        _columnsDraftOperation.put("warehouseId", new TableInfo.Column("warehouseId", "TEXT", true, 0, null, 1));
        _columnsDraftOperation.put("warehouseFromId", new TableInfo.Column("warehouseFromId", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("warehouseToId", new TableInfo.Column("warehouseToId", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("documentId", new TableInfo.Column("documentId", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
        _columnsDraftOperation.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        _columnsDraftOperation.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, 1));
        _columnsDraftOperation.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, 1));
        _columnsDraftOperation.put("documentNumber", new TableInfo.Column("documentNumber", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("priceTypeId", new TableInfo.Column("priceTypeId", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("subtype", new TableInfo.Column("subtype", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("reasonId", new TableInfo.Column("reasonId", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("reasonName", new TableInfo.Column("reasonName", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("partnerId", new TableInfo.Column("partnerId", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("partnerName", new TableInfo.Column("partnerName", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("incomingNumber", new TableInfo.Column("incomingNumber", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("incomingDate", new TableInfo.Column("incomingDate", "TEXT", false, 0, null, 1));
        _columnsDraftOperation.put("incomingKind", new TableInfo.Column("incomingKind", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDraftOperation = new HashSet<TableInfo.ForeignKey>(0);
        // Both sets are empty, so any index or foreign key added to draft_operation on disk would
        // make validation fail.
        final HashSet<TableInfo.Index> _indicesDraftOperation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDraftOperation = new TableInfo("draft_operation", _columnsDraftOperation, _foreignKeysDraftOperation, _indicesDraftOperation);
        // Reads the actual table definition from SQLite. Any difference in columns, types,
        // nullability, keys or indices returns a failure that prints the expected and found
        // definitions side by side.
        final TableInfo _existingDraftOperation = TableInfo.read(db, "draft_operation");
        if (!_infoDraftOperation.equals(_existingDraftOperation)) {
          return new RoomOpenHelper.ValidationResult(false, "draft_operation(com.lorvotix.mobile1c.core.data.db.DraftOperationEntity).\n"
                  + " Expected:\n" + _infoDraftOperation + "\n"
                  + " Found:\n" + _existingDraftOperation);
        }
        // Capacity 19 matches the column count in the draft_line CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsDraftLine = new HashMap<String, TableInfo.Column>(19);
        _columnsDraftLine.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDraftLine.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 0, null, 1));
        _columnsDraftLine.put("lineId", new TableInfo.Column("lineId", "TEXT", false, 0, null, 1));
        _columnsDraftLine.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 0, null, 1));
        _columnsDraftLine.put("barcode", new TableInfo.Column("barcode", "TEXT", true, 0, null, 1));
        _columnsDraftLine.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsDraftLine.put("qty", new TableInfo.Column("qty", "REAL", true, 0, null, 1));
        _columnsDraftLine.put("qtyPlan", new TableInfo.Column("qtyPlan", "REAL", false, 0, null, 1));
        _columnsDraftLine.put("unitId", new TableInfo.Column("unitId", "TEXT", true, 0, null, 1));
        _columnsDraftLine.put("unitName", new TableInfo.Column("unitName", "TEXT", true, 0, null, 1));
        _columnsDraftLine.put("packageBarcode", new TableInfo.Column("packageBarcode", "TEXT", false, 0, null, 1));
        _columnsDraftLine.put("coefficient", new TableInfo.Column("coefficient", "REAL", true, 0, null, 1));
        _columnsDraftLine.put("markingSystem", new TableInfo.Column("markingSystem", "TEXT", false, 0, null, 1));
        _columnsDraftLine.put("markingCodesRaw", new TableInfo.Column("markingCodesRaw", "TEXT", false, 0, null, 1));
        _columnsDraftLine.put("stockOnWarehouse", new TableInfo.Column("stockOnWarehouse", "REAL", false, 0, null, 1));
        _columnsDraftLine.put("price", new TableInfo.Column("price", "REAL", false, 0, null, 1));
        _columnsDraftLine.put("seriesId", new TableInfo.Column("seriesId", "TEXT", false, 0, null, 1));
        _columnsDraftLine.put("seriesNumber", new TableInfo.Column("seriesNumber", "TEXT", false, 0, null, 1));
        _columnsDraftLine.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDraftLine = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDraftLine = new HashSet<TableInfo.Index>(1);
        // A non-unique ascending index on transactionId, mirroring the CREATE INDEX statement in
        // createAllTables.
        _indicesDraftLine.add(new TableInfo.Index("index_draft_line_transactionId", false, Arrays.asList("transactionId"), Arrays.asList("ASC")));
        final TableInfo _infoDraftLine = new TableInfo("draft_line", _columnsDraftLine, _foreignKeysDraftLine, _indicesDraftLine);
        final TableInfo _existingDraftLine = TableInfo.read(db, "draft_line");
        if (!_infoDraftLine.equals(_existingDraftLine)) {
          return new RoomOpenHelper.ValidationResult(false, "draft_line(com.lorvotix.mobile1c.core.data.db.DraftLineEntity).\n"
                  + " Expected:\n" + _infoDraftLine + "\n"
                  + " Found:\n" + _existingDraftLine);
        }
        // Capacity 5 matches the draft_photo column count; id is the only primary key column.
        final HashMap<String, TableInfo.Column> _columnsDraftPhoto = new HashMap<String, TableInfo.Column>(5);
        _columnsDraftPhoto.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDraftPhoto.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 0, null, 1));
        _columnsDraftPhoto.put("lineId", new TableInfo.Column("lineId", "INTEGER", false, 0, null, 1));
        _columnsDraftPhoto.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, 1));
        _columnsDraftPhoto.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDraftPhoto = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDraftPhoto = new HashSet<TableInfo.Index>(1);
        _indicesDraftPhoto.add(new TableInfo.Index("index_draft_photo_transactionId", false, Arrays.asList("transactionId"), Arrays.asList("ASC")));
        final TableInfo _infoDraftPhoto = new TableInfo("draft_photo", _columnsDraftPhoto, _foreignKeysDraftPhoto, _indicesDraftPhoto);
        final TableInfo _existingDraftPhoto = TableInfo.read(db, "draft_photo");
        if (!_infoDraftPhoto.equals(_existingDraftPhoto)) {
          return new RoomOpenHelper.ValidationResult(false, "draft_photo(com.lorvotix.mobile1c.core.data.db.DraftPhotoEntity).\n"
                  + " Expected:\n" + _infoDraftPhoto + "\n"
                  + " Found:\n" + _existingDraftPhoto);
        }
        // Reached only when all three tables match, checked in order: operation, then line, then
        // photo.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "376f670cfe7d957faf3b91a65260c907", "976233e9f5322c8ca26af81883bd492e");
    // The helper is built from the context and name in the caller's configuration, and the
    // callback above drives its create, open and upgrade events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these three tables are observed, so queries over them are re-run when any of them
    // changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "draft_operation","draft_line","draft_photo");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread because it deletes and vacuums the whole database.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or, if a delete
      // throws, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `draft_operation`");
      _db.execSQL("DELETE FROM `draft_line`");
      _db.execSQL("DELETE FROM `draft_photo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally even on failure. A full WAL checkpoint moves changes into the main file,
      // and VACUUM runs only when no outer transaction is still open, since SQLite rejects VACUUM
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO is the only entry; Room uses this map to check that every converter the DAO needs
    // was supplied.
    _typeConvertersMap.put(DraftDao.class, DraftDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: the database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so this list contributes nothing when upgrading from
    // an older schema version.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DraftDao draftDao() {
    // Fast path without locking once the DAO exists; the second null check inside the lock stops
    // two threads that both saw null from creating two instances.
    if (_draftDao != null) {
      return _draftDao;
    } else {
      synchronized(this) {
        if(_draftDao == null) {
          _draftDao = new DraftDao_Impl(this);
        }
        return _draftDao;
      }
    }
  }
}
