/*
 * Declares the Room database over NAS settings, sync log entries and per-file sync records at
 * schema version 4, and provides one shared instance per process. The instance is built with three
 * migrations, the credential one using the keystore cipher, plus a cleanup callback.
 */
package fr.brariro.synczen.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        StoredNasConfig::class,
        SyncLogEntry::class,
        SyncFileRecord::class,
    ],
    version = 4,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun nasConfigDao(): NasConfigDao
    abstract fun syncLogDao(): SyncLogDao
    abstract fun syncFileDao(): SyncFileDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the second check under the lock stops two threads from each building one.
         * applicationContext keeps the singleton from holding a shorter-lived context.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "synczen.db"
                )
                    .addMigrations(
                        CredentialMigration(AndroidKeystoreCredentials.cipher),
                        SyncFileMigration(),
                        ConflictResolutionMigration(),
                    )
                    .addCallback(CredentialStorageCleanup())
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
