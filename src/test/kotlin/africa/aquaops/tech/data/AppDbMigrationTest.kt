package africa.aquaops.tech.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDbMigrationTest {
    @Test
    fun aFirstVersionDatabaseOpensAsTheCurrentOneThroughEveryMigration() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val file = app.getDatabasePath("v1.db").also { it.parentFile?.mkdirs() }
        // The first version's tables: the entities' columns before the migrations added theirs.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE records (kind TEXT NOT NULL, id TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY(kind, id))")
            db.execSQL("CREATE TABLE track_points (jobId TEXT NOT NULL, recordedAt TEXT NOT NULL, userId TEXT NOT NULL, " +
                "latitude REAL NOT NULL, longitude REAL NOT NULL, accuracyM INTEGER, headingDeg INTEGER, speedMps REAL, PRIMARY KEY(jobId, recordedAt))")
            db.execSQL("CREATE TABLE outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id TEXT NOT NULL, type TEXT NOT NULL, " +
                "jobId TEXT, payload TEXT NOT NULL, createdAt TEXT NOT NULL)")
            db.execSQL("CREATE TABLE notices (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, text TEXT NOT NULL, createdAt TEXT NOT NULL)")
            db.execSQL("INSERT INTO outbox (id, type, payload, createdAt) VALUES ('o1', 'job.note', '{}', '2024-05-10T09:00:00.000Z')")
            db.version = 1
        }

        // Room compares the migrated tables with the entities when it opens and fails on a mismatch.
        val migrated = Room.databaseBuilder(app, AppDb::class.java, file.name)
            .addMigrations(AppDb.MIGRATION_1_2, AppDb.MIGRATION_2_3, AppDb.MIGRATION_3_4, AppDb.MIGRATION_4_5, AppDb.MIGRATION_5_6, AppDb.MIGRATION_6_7)
            .build()
        assertEquals("pending", migrated.outbox().get("o1")?.state)
        migrated.close()
    }
}
