/*
 * On each database open, turns on secure_delete and truncates the write-ahead log. The open fails
 * with IllegalStateException if the checkpoint returns no row or reports that it was blocked.
 */
package fr.brariro.synczen.data

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

class CredentialStorageCleanup : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        db.query("PRAGMA secure_delete = ON").use { it.moveToFirst() }
        db.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor ->
            check(cursor.moveToFirst() && cursor.getInt(0) == 0) {
                "Credential database checkpoint unavailable; configuration retained"
            }
        }
    }
}
