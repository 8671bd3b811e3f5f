/*
 * Migrates nas_config from version 1 to 2 by copying each row into a new table with encrypted
 * username and password, then dropping the old table and renaming the new one. Each value is
 * encrypted with a context made of the row id and field name, then decrypted and compared before
 * it is inserted, so a cipher that cannot round-trip fails the migration before the plaintext
 * table is dropped.
 */
package fr.brariro.synczen.data

import android.database.Cursor
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class CredentialMigration(private val cipher: CredentialCipher) : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // With secure_delete on, SQLite overwrites deleted content, including the plaintext table
        // dropped below.
        db.query("PRAGMA secure_delete = ON").use { it.moveToFirst() }
        db.execSQL("""CREATE TABLE nas_config_encrypted (
            id INTEGER NOT NULL PRIMARY KEY, serverType TEXT NOT NULL, address TEXT NOT NULL,
            usernameEncrypted TEXT NOT NULL, passwordEncrypted TEXT NOT NULL,
            sourceFolderUris TEXT NOT NULL, wifiSsid TEXT, requireCharging INTEGER NOT NULL,
            lastSyncTimestamp INTEGER NOT NULL)""")
        db.query("SELECT * FROM nas_config").use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                val username = cursor.readString("username")
                val password = cursor.readString("password")
                // A null stored username or password throws here and stops the migration.
                val encryptedUsername = cipher.encrypt(username!!, "$id:username")
                val encryptedPassword = cipher.encrypt(password!!, "$id:password")
                check(cipher.decrypt(encryptedUsername, "$id:username") == username)
                check(cipher.decrypt(encryptedPassword, "$id:password") == password)
                // Values are bound in the same order as the columns of the CREATE statement above.
                db.execSQL("INSERT INTO nas_config_encrypted VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(id, cursor.readString("serverType"), cursor.readString("address"),
                        encryptedUsername, encryptedPassword, cursor.readString("sourceFolderUris"),
                        cursor.readString("wifiSsid"), cursor.getInt(cursor.getColumnIndexOrThrow("requireCharging")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("lastSyncTimestamp"))))
            }
        }
        db.execSQL("DROP TABLE nas_config")
        db.execSQL("ALTER TABLE nas_config_encrypted RENAME TO nas_config")
    }

    private fun Cursor.readString(column: String) = getString(getColumnIndexOrThrow(column))
}
