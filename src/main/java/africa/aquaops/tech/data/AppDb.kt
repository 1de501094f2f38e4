/*
 * Declares the app's Room database of seven tables and opens it with a chain of migrations from
 * version 1 up to 7. Every migration only creates tables or indexes, or adds columns, with raw
 * SQL, so rows already stored survive an upgrade. A device on any older version is stepped through
 * each registered migration in turn until it reaches 7. The SQL in each step has to match what
 * Room derives from the entity classes, or Room's schema check fails when the database opens.
 */
package africa.aquaops.tech.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Every schema change gets a migration; there is no destructive fallback. */
@Database(
    entities = [RecordRow::class, TrackPointRow::class, OutboxRow::class, DeviceEventRow::class, UploadRow::class, JobRow::class, NoticeRow::class],
    version = 7,
    exportSchema = false,
)
/**
 * Room generates the body of each abstract DAO accessor below.
 */
abstract class AppDb : RoomDatabase() {
    abstract fun records(): RecordDao
    abstract fun points(): TrackPointDao
    abstract fun outbox(): OutboxDao
    abstract fun events(): DeviceEventDao
    abstract fun uploads(): UploadDao
    abstract fun jobs(): JobDao
    abstract fun notices(): NoticeDao

    companion object {
        /**
         * Each call builds a new instance over aquaops-tech.db. With no destructive fallback, a
         * version with no migration path makes opening throw instead of wiping data.
         */
        fun open(context: Context): AppDb =
            Room.databaseBuilder(context, AppDb::class.java, "aquaops-tech.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .build()

        /** 1 → 2: provider detail on track points, plus the device-events log. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Neither column has a default, so existing track points read back NULL for both.
                db.execSQL("ALTER TABLE track_points ADD COLUMN isMock INTEGER")
                db.execSQL("ALTER TABLE track_points ADD COLUMN provider TEXT")
                // IF NOT EXISTS keeps the step from failing when the table is already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS device_events (" +
                    "id TEXT NOT NULL, type TEXT NOT NULL, at TEXT NOT NULL, " +
                    "userId TEXT NOT NULL, jobId TEXT, PRIMARY KEY(id))")
                // Index names follow Room's index_table_column form, which Room compares against
                // the entity's declared indices during validation.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_device_events_at ON device_events (at)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_device_events_userId ON device_events (userId)")
            }
        }

        /** 2 → 3: the uploads queue. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // attempts is NOT NULL with no default, so every insert has to supply it.
                db.execSQL("CREATE TABLE IF NOT EXISTS uploads (" +
                    "id TEXT NOT NULL, jobId TEXT NOT NULL, kind TEXT NOT NULL, " +
                    "category TEXT, caption TEXT, path TEXT NOT NULL, takenAt TEXT, " +
                    "signerName TEXT, signerRole TEXT, createdAt TEXT NOT NULL, " +
                    "state TEXT NOT NULL, attempts INTEGER NOT NULL, error TEXT, " +
                    "PRIMARY KEY(id))")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_uploads_jobId ON uploads (jobId)")
            }
        }

        /** 3 → 4: the job list, with the full job JSON kept alongside. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // sentBack is kept as an INTEGER, since SQLite has no boolean type.
                db.execSQL("CREATE TABLE IF NOT EXISTS jobs (" +
                    "id TEXT NOT NULL, number TEXT NOT NULL, clientId TEXT, " +
                    "clientName TEXT NOT NULL, siteId TEXT, siteName TEXT NOT NULL, " +
                    "siteAddress TEXT, lat REAL, lon REAL, assetName TEXT, " +
                    "serviceType TEXT NOT NULL, status TEXT NOT NULL, " +
                    "priority TEXT NOT NULL, summary TEXT, scheduledAt TEXT, " +
                    "assignedTo TEXT, startedAt TEXT, completedAt TEXT, " +
                    "updatedAt TEXT NOT NULL, sentBack INTEGER NOT NULL, " +
                    "searchText TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY(id))")
                // SQLite can use this composite index only when a query constrains assignedTo
                // first. A filter on status alone cannot use it.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_jobs_assignedTo_status_scheduledAt " +
                    "ON jobs (assignedTo, status, scheduledAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_jobs_updatedAt ON jobs (updatedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_jobs_completedAt ON jobs (completedAt)")
            }
        }

        /** 4 → 5: uploads remember which item they replace. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Uploads stored before this step read back with replacesId NULL.
                db.execSQL("ALTER TABLE uploads ADD COLUMN replacesId TEXT")
            }
        }

        /** 5 → 6: the outbox remembers how each change went — how many tries,
         *  its state, the reason it waits and whether it can be retried. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite fills rows already in the table with the DEFAULT of each NOT NULL column
                // added here. Old rows become attempts 0, state 'pending' and canRetry 0.
                db.execSQL("ALTER TABLE outbox ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE outbox ADD COLUMN state TEXT NOT NULL DEFAULT 'pending'")
                // reasonCode and message are nullable, so existing rows get NULL for both.
                db.execSQL("ALTER TABLE outbox ADD COLUMN reasonCode TEXT")
                db.execSQL("ALTER TABLE outbox ADD COLUMN message TEXT")
                db.execSQL("ALTER TABLE outbox ADD COLUMN canRetry INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** 6 → 7: what an outbox row still needs before it can be sent. */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // needs is nullable, so rows queued before version 7 start with NULL.
                db.execSQL("ALTER TABLE outbox ADD COLUMN needs TEXT")
            }
        }
    }
}
