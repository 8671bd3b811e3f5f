package fr.brariro.synczen

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.stubs.AndroidKeyStoreStub
import org.junit.rules.ExternalResource

/**
 * The host's part before the app starts: the keystore stand-in and WorkManager, whose
 * initialisation provider Robolectric does not run. Afterwards the database singleton, which
 * outlives Robolectric's per-test application, is closed and forgotten.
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
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
