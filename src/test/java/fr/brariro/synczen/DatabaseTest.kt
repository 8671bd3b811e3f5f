/*
 * Robolectric tests of the app's Room database: migration of a hand-built version-one file,
 * refusal of tampered credential ciphertext, the recent-log query, the publication journal's key
 * and the state left by opening. Each test reaches the database through AppDatabase.getInstance,
 * and AppRule closes and deletes the file afterwards, so tests do not share a file.
 */
package fr.brariro.synczen

import android.database.sqlite.SQLiteDatabase
import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.CredentialStorageException
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.NasConfigRepository
import fr.brariro.synczen.data.ServerType
import fr.brariro.synczen.data.SyncFileRecord
import fr.brariro.synczen.data.SyncLogEntry
import fr.brariro.synczen.data.SyncStatus
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @get:Rule
    val app = AppRule()

    /**
     * A getter, so after closeDatabase clears the singleton the next use opens the file again.
     */
    private val db get() = AppDatabase.getInstance(app.context)
    private val configs get() = NasConfigRepository(db)

    private fun columns(table: String) = db.openHelper.readableDatabase.query("PRAGMA table_info($table)").use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.toList()
    }

    @Test
    fun versionOneFileIsUpgradedWithItsCredentialsEncrypted() {
        // Writes a version-one file under the database's own name before anything opens it, so
        // getInstance finds it and migrates it instead of creating a fresh one.
        SQLiteDatabase.openOrCreateDatabase(app.context.getDatabasePath("synczen.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("""CREATE TABLE nas_config (id INTEGER NOT NULL PRIMARY KEY, serverType TEXT NOT NULL,
                address TEXT NOT NULL, username TEXT NOT NULL, password TEXT NOT NULL, sourceFolderUris TEXT NOT NULL,
                wifiSsid TEXT, requireCharging INTEGER NOT NULL, lastSyncTimestamp INTEGER NOT NULL)""")
            it.execSQL("CREATE TABLE sync_log (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp INTEGER NOT NULL, status TEXT NOT NULL, message TEXT NOT NULL, fileCount INTEGER NOT NULL)")
            it.execSQL(
                "INSERT INTO nas_config VALUES (1, 'WEBDAV', 'https://nas.local/dav/', ?, ?, 'content://a/tree/x', 'Maison', 1, 42)",
                arrayOf("alice", "s3cret")
            )
            // Sets the file's user_version, which Room reads as the schema version to migrate
            // from.
            it.version = 1
        }

        // The old row has no conflict-strategy column, so it comes back with SKIP, and
        // requireCharging 1 comes back as true.
        assertEquals(
            NasConfig(1, ServerType.WEBDAV, "https://nas.local/dav/", "alice", "s3cret", "content://a/tree/x", "Maison", true, ConflictResolutionStrategy.SKIP, 42),
            runBlocking { configs.getConfig() }
        )
        // The migration drops the plaintext password column and creates the journal table with its
        // pathKey column.
        assertFalse(columns("nas_config").contains("password"))
        assertTrue(columns("sync_file").contains("pathKey"))
        db.openHelper.readableDatabase.query("SELECT usernameEncrypted, passwordEncrypted FROM nas_config").use {
            it.moveToFirst()
            // Neither ciphertext may contain the plaintext it stands for.
            assertFalse(it.getString(0).contains("alice") || it.getString(1).contains("s3cret"))
        }
    }

    @Test
    fun credentialOpensOnlyUnderItsOwnContextAndUndamaged() {
        runBlocking { configs.upsert(NasConfig(address = "smb://nas/share/", username = "alice", password = "s3cret")) }
        val sql = db.openHelper.writableDatabase
        // The password column now holds a valid ciphertext made for the username, which must still
        // be refused when read as the password.
        sql.execSQL("UPDATE nas_config SET passwordEncrypted = usernameEncrypted")
        assertThrows(CredentialStorageException::class.java) { runBlocking { configs.getConfig() } }

        runBlocking { configs.upsert(NasConfig(address = "smb://nas/share/", username = "alice", password = "s3cret")) }
        // Keeps the v1: prefix but only the 20 characters from the fifth on, which drops the
        // fourth character and cuts off the rest; reading must fail with the storage exception,
        // not some other error.
        sql.execSQL("UPDATE nas_config SET passwordEncrypted = 'v1:' || substr(passwordEncrypted, 5, 20)")
        assertThrows(CredentialStorageException::class.java) { runBlocking { configs.getConfig() } }
    }

    @Test
    fun recentLogsAreTheFiftyNewestNewestFirst() {
        runBlocking {
            (1..55).shuffled().forEach { db.syncLogDao().insert(SyncLogEntry(timestamp = it.toLong(), status = SyncStatus.SUCCESS, message = "run $it")) }
            // 55 entries, newest first, cut to fifty: runs 55 down to 6.
            assertEquals((55 downTo 6).map { "run $it" }, db.syncLogDao().observeRecent().first().map { it.message })
        }
    }

    @Test
    fun journalIsKeyedByDestinationAndPathAndPutReplaces() = runBlocking {
        val dao = db.syncFileDao()
        dao.put(SyncFileRecord("nas-a", "photos/a.jpg", "Photos/a.jpg", "00", 1, published = false))
        // Same destination and path as the line above, so this row replaces it rather than adding
        // a second.
        dao.put(SyncFileRecord("nas-a", "photos/a.jpg", "Photos/a.jpg", "ff", 2, published = true))
        assertEquals(SyncFileRecord("nas-a", "photos/a.jpg", "Photos/a.jpg", "ff", 2, published = true), dao.get("nas-a", "photos/a.jpg"))
        // Changing either half of the key finds nothing.
        assertNull(dao.get("nas-b", "photos/a.jpg"))
        assertNull(dao.get("nas-a", "photos/b.jpg"))
    }

    @Test
    fun openingTurnsSecureDeleteOnAndEmptiesTheLog() {
        runBlocking { db.syncLogDao().insert(SyncLogEntry(timestamp = 1, status = SyncStatus.SUCCESS, message = "first")) }
        // Closing releases the app's connection so another one can write the file.
        val file = app.closeDatabase()!!
        // Another connection leaves pages in the write-ahead log that the next open must fold in.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING).use { other ->
            other.rawQuery("PRAGMA wal_autocheckpoint = 0", null).use { it.moveToFirst() }
            other.execSQL("INSERT INTO sync_log (timestamp, status, message, fileCount) VALUES (2, 'SUCCESS', 'second', 0)")
            assertTrue(File("${file.path}-wal").length() > 0)

            val primary = db.openHelper.writableDatabase
            // Opening through Room must have checkpointed the log, leaving the -wal file empty.
            assertEquals(0L, File("${file.path}-wal").length())
            primary.beginTransaction()
            try {
                assertEquals(1, primary.query("PRAGMA secure_delete").use { it.moveToFirst(); it.getInt(0) })
            } finally {
                primary.endTransaction()
            }
        }
    }
}
