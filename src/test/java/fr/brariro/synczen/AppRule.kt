package fr.brariro.synczen

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.stubs.AndroidKeyStoreStub
import java.io.File
import org.junit.rules.ExternalResource

/**
 * The host's part before the app starts: the keystore stand-in and WorkManager, whose
 * initialisation provider Robolectric does not run. Afterwards the database singleton and its
 * file, which outlive Robolectric's per-test application (the static view model factory keeps
 * the first one), are closed and deleted.
 */
class AppRule : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    override fun after() {
        closeDatabase()?.let { SQLiteDatabase.deleteDatabase(it) }
    }

    /** Closes the app's database so the next getInstance opens the file anew; returns the file. */
    fun closeDatabase(): File? {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val db = field.get(null) as AppDatabase? ?: return null
        val file = File(db.openHelper.writableDatabase.path!!)
        db.close()
        field.set(null, null)
        return file
    }
}
