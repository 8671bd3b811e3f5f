/*
 * Runs a sync the way the app does it, through the view model, WorkManager and the on-disk
 * database, and checks the result in three places: the unique work's final state, the newest sync
 * log entry, and the result notification. Each test first picks a phone folder with pick, which
 * saves the configuration, then calls syncNow and polls until the work finishes. The Samba and
 * Apache objects start their local servers the first time they are referenced, and published files
 * are read back from their root folders.
 */
package fr.brariro.synczen

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.NasConfigRepository
import fr.brariro.synczen.data.RemotePath
import fr.brariro.synczen.data.SyncLogEntry
import fr.brariro.synczen.data.SyncStatus
import fr.brariro.synczen.servers.Apache
import fr.brariro.synczen.servers.Loopback
import fr.brariro.synczen.servers.Samba
import fr.brariro.synczen.stubs.LocalFolderDocumentsProvider
import fr.brariro.synczen.ui.SyncViewModel
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The sync run as the app starts it: the work that forceSyncNow enqueues, reading a folder that
 * the documents provider stand-in serves as the phone's storage.
 */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule
    val app = AppRule()

    @get:Rule
    val phone = TemporaryFolder()

    /**
     * A getter, so each use calls getInstance again and gets a new instance once
     * AppRule.closeDatabase has cleared the singleton.
     */
    private val db get() = AppDatabase.getInstance(app.context)

    /**
     * Samba.config builds a new NasConfig on each read; this field keeps the one read when the
     * test instance is created.
     */
    private val smb = Samba.config

    /** A folder on the phone with these files, picked as the source of the configuration. */
    private fun pick(files: Map<String, String>, config: NasConfig = smb): String {
        // Each call makes a new folder, so each pick gives a new tree URI and a new remote
        // source-<hash> folder.
        val folder = phone.newFolder()
        files.forEach { (path, content) -> File(folder, path).apply { parentFile!!.mkdirs() }.writeText(content) }
        // The returned URI string is both what the configuration stores and the input to
        // RemotePath.sha256 in the remote path checks.
        val tree = LocalFolderDocumentsProvider.install(phone.root, folder.name).toString()
        runBlocking { NasConfigRepository(db).upsert(config.copy(sourceFolderUris = tree)) }
        return tree
    }

    /**
     * Polls every 20 ms and fails after 30 s; the main looper is idled on each pass so that work
     * posted to it can go on.
     */
    private fun syncNow(): WorkInfo.State {
        SyncViewModel(app.context as Application).forceSyncNow()
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // single() fails if the unique name has no work or more than one.
            val state = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("synczen_manual_sync_work").get().single().state
            if (state.isFinished) return state
            check(System.currentTimeMillis() < end) { "Sync still $state after 30 s" }
            Thread.sleep(20)
        }
    }

    /**
     * The first entry of the DAO's first emission; throws if the log is empty.
     */
    private fun lastLog(): SyncLogEntry = runBlocking { db.syncLogDao().observeRecent().first().first() }

    /**
     * Returns null when nothing was posted under that id; the tests read id 2 after a success and
     * id 3 after a failure.
     */
    private fun resultNotification(id: Int): String? =
        shadowOf(app.context.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

    /**
     * Three files, two of them in folders, so a first run reports 3 published.
     */
    private val tree = mapOf("a.jpg" to "image A", "2024/Plage/b.jpg" to "image B", "2024/notes.txt" to "notes")

    @Test
    fun treeIsPublishedToSambaAndApacheThenNothingNew() {
        listOf<Loopback>(Samba, Apache).forEach { server ->
            val source = pick(tree, server.config)
            assertEquals(WorkInfo.State.SUCCEEDED, syncNow())
            tree.forEach { (path, content) ->
                assertEquals(content, File(server.root, "SyncZen-v3/source-${RemotePath.sha256(source)}/$path").readText())
            }
            val message = "3 fichier(s) publié(s), 0 déjà publié(s) et vérifié(s)"
            // Id and timestamp are copied from the entry itself, so only status, message and the
            // count of 3 are compared.
            assertEquals(SyncLogEntry(lastLog().id, lastLog().timestamp, SyncStatus.SUCCESS, message, 3), lastLog())
            assertEquals(message, resultNotification(2))
            assertTrue(runBlocking { NasConfigRepository(db).getConfig()!!.lastSyncTimestamp } > 0)

            assertEquals(WorkInfo.State.SUCCEEDED, syncNow())
            assertEquals("0 fichier(s) publié(s), 3 déjà publié(s) et vérifié(s)", lastLog().message)
        }
    }

    /**
     * A failed run also leaves lastSyncTimestamp at 0, unlike a success, which sets it above 0.
     */
    private fun assertFailedRun(reason: String, published: Int = 0) {
        assertEquals(WorkInfo.State.FAILED, syncNow())
        assertEquals(SyncStatus.FAILURE, lastLog().status)
        assertEquals("Terminé avec erreurs : $reason ($published publié(s), 0 déjà vérifié(s))", lastLog().message)
        assertEquals("Erreur: $reason", resultNotification(3))
        assertEquals(0L, runBlocking { NasConfigRepository(db).getConfig()!!.lastSyncTimestamp })
    }

    @Test
    fun nameTheNasRefusesLeavesTheFolderOut() {
        // The colon makes a:b.txt invalid; with published left at 0, ok.txt is expected
        // unpublished as well.
        pick(mapOf("a:b.txt" to "x", "ok.txt" to "y"))
        assertFailedRun("Dossier source refusé ou inaccessible ; chemins invalides non publiés.")
    }

    @Test
    fun namesDifferingOnlyByCaseAreBothLeftOut() {
        // Photo.jpg and photo.jpg differ only by case, so both are left out; only other.jpg is
        // counted and found on the share.
        val source = pick(mapOf("Photo.jpg" to "x", "photo.jpg" to "y", "other.jpg" to "z"))
        assertFailedRun("Conflit de noms, de casse ou Unicode : chemins ambigus non publiés.", published = 1)
        assertEquals(listOf("other.jpg"), File(Samba.root, "SyncZen-v3/source-${RemotePath.sha256(source)}").list()!!.toList())
    }

    @Test
    fun goneSourceFolderIsReported() {
        val source = pick(mapOf("a.jpg" to "x"))
        // The tree URI ends with the folder name after the encoded colon; that folder is deleted
        // after the configuration was saved.
        File(phone.root, source.substringAfterLast("%3A")).deleteRecursively()
        assertFailedRun("Dossier source refusé ou inaccessible ; chemins invalides non publiés.")
    }

    @Test
    fun onlyAKnownOtherWifiStopsTheRun() {
        // An unknown SSID must let the run through, while a known but different one must fail it.
        pick(tree, smb.copy(wifiSsid = "Maison"))
        val wifi = app.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // What Android reports without the location permission.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(WifiManager.UNKNOWN_SSID) })
        assertEquals(WorkInfo.State.SUCCEEDED, syncNow())
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Bureau") })
        assertEquals(WorkInfo.State.FAILED, syncNow())
        assertEquals(SyncLogEntry(lastLog().id, lastLog().timestamp, SyncStatus.FAILURE, "SSID ne correspond pas: attendu Maison, actuel Bureau"), lastLog())
    }

    @Test
    fun noConfigurationFailsWithoutALogEntry() {
        // No pick, so there is no configuration: the run fails and writes neither a log entry nor
        // a notification.
        assertEquals(WorkInfo.State.FAILED, syncNow())
        assertTrue(runBlocking { db.syncLogDao().observeRecent().first() }.isEmpty())
        assertNull(resultNotification(2) ?: resultNotification(3))
    }

    @Test
    fun runningSyncKeepsTheSecondOneOut() {
        pick(tree)
        // The file lock is held for the whole run and released by use afterwards; the run still
        // ends SUCCEEDED, with a log message saying no second run was started.
        RandomAccessFile(File(app.context.filesDir, "synczen-sync.lock"), "rw").use { lock ->
            lock.channel.lock().use {
                assertEquals(WorkInfo.State.SUCCEEDED, syncNow())
            }
        }
        assertEquals(SyncLogEntry(lastLog().id, lastLog().timestamp, SyncStatus.SUCCESS, "Synchronisation déjà en cours ; aucune seconde opération lancée."), lastLog())
    }
}
