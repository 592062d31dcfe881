package com.lorvotix.mobile1c.core.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version must equal the end of the last migration (8 -> 9). Raising it without a matching
 * Migration makes Room throw on open, since no destructive fallback is set.
 */
@Database(
    entities = [DraftOperationEntity::class, DraftLineEntity::class, DraftPhotoEntity::class],
    version = 9,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun draftDao(): DraftDao

    companion object {
        /**
         * Миграция 3 -> 4. Добавлены тип цены в шапку (priceTypeId) и цена в строке.
         * Обе колонки NULLABLE — старые данные остаются валидными.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite adds a NOT NULL column only with a default, so added columns stay
                // nullable and map to nullable entity properties.
                db.execSQL("ALTER TABLE draft_line ADD COLUMN price REAL")
                db.execSQL("ALTER TABLE draft_operation ADD COLUMN priceTypeId TEXT")
            }
        }

        /** Миграция 4 -> 5. Колонки серии (seriesId/seriesNumber) в строке. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE draft_line ADD COLUMN seriesId TEXT")
                db.execSQL("ALTER TABLE draft_line ADD COLUMN seriesNumber TEXT")
            }
        }

        /**
         * Миграция 5 -> 6. Комментарий к строке.
         * Nullable, старые данные валидны.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE draft_line ADD COLUMN comment TEXT")
            }
        }

        /**
         * Миграция 6 -> 7. subtype/reasonId/reasonName в шапке документа.
         * Все три колонки NULLABLE — старые документы НЕ ломаются.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE draft_operation ADD COLUMN subtype TEXT")
                db.execSQL("ALTER TABLE draft_operation ADD COLUMN reasonId TEXT")
                db.execSQL("ALTER TABLE draft_operation ADD COLUMN reasonName TEXT")
            }
        }

    /**
     * Миграция 7 -> 8. Таблица фото-вложений draft_photo с индексом по transactionId.
     * lineId — nullable. Таблица новая → старые черновики валидны.
     */
    private val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Room checks the migrated schema against DraftPhotoEntity, so column names, types and
            // NOT NULL here must match what Room generates for it. No foreign key is declared, so
            // photos are not deleted with their operation.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS draft_photo (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "transactionId TEXT NOT NULL, " +
                    "lineId INTEGER, " +
                    "path TEXT NOT NULL, " +
                    "createdAt TEXT NOT NULL)"
            )
            // The name follows Room's index_<table>_<column> pattern; a different name fails
            // schema validation.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_draft_photo_transactionId ON draft_photo (transactionId)")
        }
    }

    /**
     * Миграция 8 -> 9. Поставщик (partnerId/partnerName) и номер, дата и вид входящего
     * документа в шапке. Все колонки NULLABLE — старые документы валидны.
     */
    private val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE draft_operation ADD COLUMN partnerId TEXT")
            db.execSQL("ALTER TABLE draft_operation ADD COLUMN partnerName TEXT")
            db.execSQL("ALTER TABLE draft_operation ADD COLUMN incomingNumber TEXT")
            db.execSQL("ALTER TABLE draft_operation ADD COLUMN incomingDate TEXT")
            db.execSQL("ALTER TABLE draft_operation ADD COLUMN incomingKind TEXT")
        }
    }

    /**
     * Миграция 2 -> 3. Добавлен остаток на складе (stockOnWarehouse в строке).
     * Существующие документы со статусом SENT переводятся в ACCEPTED.
     */
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE draft_line ADD COLUMN stockOnWarehouse REAL")
            // Rows moved to ACCEPTED drop out of observeOperations, which filters that status out,
            // and are not picked up as pending or retryable.
            db.execSQL("UPDATE draft_operation SET status = 'ACCEPTED' WHERE status = 'SENT'")
        }
    }

    /**
     * Миграция 1 -> 2. Добавлена колонка qtyPlan (плановое количество) в draft_line как
     * NULLABLE: существующие документы остаются валидными.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE draft_line ADD COLUMN qtyPlan REAL")
        }
    }

        /**
         * Room chains these by start and end version, so list order does not matter; a database at
         * version 1 runs all eight in turn. A gap in the chain makes opening fail.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "mobile1c.db")
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                )
                .build()
    }
}
