/*
 * Moves the Room schema from version 2 to 3 by creating sync_file keyed on destination and path
 * key, and leaves an existing table untouched.
 */
package fr.brariro.synczen.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class SyncFileMigration : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) = db.execSQL("""CREATE TABLE IF NOT EXISTS sync_file (
            destinationId TEXT NOT NULL, pathKey TEXT NOT NULL, remotePath TEXT NOT NULL,
            sha256 TEXT NOT NULL, size INTEGER NOT NULL, published INTEGER NOT NULL,
            PRIMARY KEY(destinationId, pathKey))""")
}
