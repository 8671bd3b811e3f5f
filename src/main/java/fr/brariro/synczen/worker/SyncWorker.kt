/*
 * Copies files from user-chosen document trees to a configured server as a WorkManager coroutine
 * worker. doWork checks the configured Wi-Fi name and takes a file lock so that one run happens at
 * a time. It then promotes the worker to the foreground and hands over to runLocked, which scans
 * the sources, drops colliding remote paths, stages each file in the cache, publishes it and
 * records one log entry and a result notification. The counter fields are shared between runLocked
 * and updateForegroundNotification to draw progress. Every catch rethrows cancellation so
 * WorkManager still sees it.
 */
package fr.brariro.synczen.worker

import android.app.Notification
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.DocumentsContract
import android.util.Log

import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import fr.brariro.synczen.R
import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.data.LocalStaging
import fr.brariro.synczen.data.NasConfigRepository
import fr.brariro.synczen.data.NasRepository
import fr.brariro.synczen.data.NasResult
import fr.brariro.synczen.data.RemotePath
import fr.brariro.synczen.data.RoomPublicationJournal
import fr.brariro.synczen.data.SafeFilePublisher
import fr.brariro.synczen.data.SourceFileCandidate
import fr.brariro.synczen.data.SourceTreeScanner
import fr.brariro.synczen.data.SyncConflict
import fr.brariro.synczen.data.SyncExecutionGate
import fr.brariro.synczen.data.SyncLogEntry
import fr.brariro.synczen.data.SyncStatus
import fr.brariro.synczen.data.SyncZenNotificationManager
import fr.brariro.synczen.data.WebDavSecurityException
import fr.brariro.synczen.data.copyBounded
import fr.brariro.synczen.data.useCancellable

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SyncWorker(
    val appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Counts every scanned candidate, including those later dropped for path collisions or
     * failing. Progress counts only published plus skipped files, so the bar can stop below this
     * maximum.
     */
    private var totalFileCount = 0
    private var currentFileCount = 0
    private var skippedCount = 0
    private var publishedCount = 0
    private var notification: Notification? = null

    /**
     * Android reports the SSID wrapped in double quotes, so the quotes are stripped before
     * comparing with the configured name. Without the location permission it reports
     * UNKNOWN_SSID, which is unreadable too.
     */
    private fun getCurrentSsid(context: Context): String? {
        // A missing Wi-Fi service or connection info yields null, which doWork treats as an
        // unknown network rather than a mismatch.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val info = wifiManager.connectionInfo ?: return null
        // A SecurityException also yields null, so the SSID check is passed instead of failing the
        // run.
        return try {
            @Suppress("DEPRECATION")
            info.ssid?.replace("\"", "")?.takeIf { it != WifiManager.UNKNOWN_SSID }
        } catch (ignored: SecurityException) {
            null
        }
    }

    /**
     * The caller must already hold the execution gate and have promoted the worker to the
     * foreground. Validation problems do not stop the run. They only seed lastError, so readable
     * files are still processed but the run ends as FAILURE.
     */
    private suspend fun runLocked(db: AppDatabase): Result {
        val now = System.currentTimeMillis()
        // A missing configuration returns failure at once, with no log entry or result
        // notification.
        val config = NasConfigRepository(db).getConfig() ?: return Result.failure()
            var validationError: String? = null
            // With no source folders the loop below does nothing, so the run ends with zero files
            // and this message as the error.
            if (config.address.isBlank() || config.sourceFolderUriList().isEmpty()) {
                validationError = "Adresse du serveur ou dossier source manquant"
                updateForegroundNotification(appContext, validationError)
            }
            val scannedCandidates = mutableListOf<SourceFileCandidate>()
            // Each distinct stored URI is scanned once. One folder that fails only sets the error,
            // and the remaining folders are still scanned.
            for (sourceUri in config.sourceFolderUriList().distinct()) {
                currentCoroutineContext().ensureActive()
                try {
                    val treeUri = Uri.parse(sourceUri)
                    // Starts from the root of the granted tree. If the stored URI also names a
                    // document inside the tree, that document is used instead, so the scan begins
                    // at that subfolder.
                    var documentId = DocumentsContract.getTreeDocumentId(treeUri)
                    if (DocumentsContract.isDocumentUri(appContext, treeUri)) {
                        documentId = DocumentsContract.getDocumentId(treeUri)
                    }
                    val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
                    // A null root throws here and is caught below as an inaccessible folder.
                    val sourceRoot = DocumentFile.fromTreeUri(appContext, documentUri)!!
                    scannedCandidates += SourceTreeScanner.scan(sourceUri, sourceRoot)
                } catch (error: Exception) {
                    // On the JVM the coroutine CancellationException is this same class, so
                    // cancellation propagates instead of becoming a folder error.
                    if (error is CancellationException) throw error
                    validationError = "Dossier source refusé ou inaccessible ; chemins invalides non publiés."
                }
            }
            // Set before the notification so that the progress bar appears as 0 of the total.
            totalFileCount = scannedCandidates.size
            updateForegroundNotification(appContext, "Prêt à synchroniser $totalFileCount fichier(s)...")
            // Collisions are computed across all sources together, so matching paths from two
            // different folders are all excluded.
            val duplicateRemotePaths = RemotePath.collisions(scannedCandidates.map { it.path })
            if (duplicateRemotePaths.isNotEmpty()) {
                validationError = "Conflit de noms, de casse ou Unicode : chemins ambigus non publiés."
            }

            val repository = NasRepository(config, appContext)
            // Only the server type and trimmed address feed the hash, so a surrounding space in
            // the address gives the same destination id.
            val accountFingerprint = RemotePath.sha256("${config.serverType.name}|${config.address.trim()}")
            // Created only once a file actually needs publishing.
            val publisher by lazy {
                SafeFilePublisher(
                    destinationId = accountFingerprint,
                    remote = repository.safeTransport(),
                    journal = RoomPublicationJournal(db.syncFileDao()),
                    conflictStrategy = config.conflictResolutionStrategy
                )
            }
            // Clears staged files left in the cache directory before any new ones are created.
            val staging = LocalStaging(appContext.cacheDir).also { it.removeOrphans() }
            // Each later failure overwrites this value, so only the last error is reported. For
            // example, failures on files 2 and 5 report file 5's message.
            var lastError: String? = validationError
            publishedCount = 0
            skippedCount = 0

            scannedCandidates.forEach { candidate ->
                // Ambiguous remote paths are never published.
                if (candidate.path in duplicateRemotePaths) return@forEach
                currentCoroutineContext().ensureActive()
                currentFileCount += 1
                // The count shown is files published before this one, not files attempted.
                updateForegroundNotification(appContext, "Synchronisation: ${publishedCount}/${totalFileCount} fichiers...")
                var temporaryFile: File? = null
                try {
                    val source = candidate.document
                    // A length of zero, which also covers an unknown size, becomes null for both
                    // staging and publishing.
                    val declaredSize = source.length().takeIf { it > 0L }
                    val localFile = staging.create(declaredSize)
                    temporaryFile = localFile
                    val initialModified = source.lastModified()
                    // A provider that returns no stream is reported as a conflict instead of a
                    // generic failure.
                    appContext.contentResolver.openInputStream(source.uri)?.useCancellable { input ->
                        localFile.outputStream().use { output -> input.copyBounded(output) }
                    } ?: throw SyncConflict("Lecture source impossible")
                    val modifiedAfter = source.lastModified()
                    // A source that changed while being copied is not published.
                    if (initialModified > 0L && modifiedAfter > 0L && initialModified != modifiedAfter) {
                        throw SyncConflict("Source modifiée pendant la lecture ; aucun fichier publié")
                    }
                    // A Failure result does not throw. The loop records its message and moves on
                    // to the next file.
                    when (val result = publisher.publish(candidate.path, localFile, declaredSize)) {
                        is NasResult.Success -> publishedCount += 1
                        is NasResult.Skipped -> skippedCount += 1
                        is NasResult.Failure -> lastError = result.message
                    }
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // Security and conflict errors keep their own message. Any other error gets a
                    // generic message naming the path.
                    lastError = when (error) {
                        is WebDavSecurityException, is SyncConflict -> error.message
                        else -> "Lecture ou publication interrompue : ${candidate.path.value} ; aucun écrasement."
                    }
                } finally {
                    // The staged copy is deleted after each file whether it was published, failed
                    // or cancelled.
                    temporaryFile?.delete()
                }
            }

            val result = if (lastError == null) {
                "$publishedCount fichier(s) publié(s), $skippedCount déjà publié(s) et vérifié(s)"
            } else {
                "Terminé avec erreurs : $lastError (${publishedCount} publié(s), $skippedCount déjà vérifié(s))"
            }

        // fileCount stores only newly published files; skipped ones appear only in the message.
        db.syncLogDao().insert(
            SyncLogEntry(
                timestamp = System.currentTimeMillis(),
                status = if (lastError == null) SyncStatus.SUCCESS else SyncStatus.FAILURE,
                message = result,
                fileCount = publishedCount
            )
        )
        // The last-sync time is updated only on success. It uses the time captured when runLocked
        // began, not the end of the run.
        if (lastError != null) {
            SyncZenNotificationManager.showSyncResultNotification(appContext, "Erreur: $lastError", false)
        } else {
            db.nasConfigDao().updateLastSync(now)
            SyncZenNotificationManager.showSyncResultNotification(appContext, result, true)
        }
        // The ongoing sync notification is cancelled after the result notification is posted.
        SyncZenNotificationManager.cancelSyncNotification(appContext)
        return if (lastError == null) Result.success() else Result.failure()
    }

    /**
     * Used only for the first promotion, so that notification carries no progress bar.
     */
    private fun createForegroundInfo(context: Context, message: String): ForegroundInfo {
        val notification = SyncZenNotificationManager.createSyncForegroundNotification(context, message)
        this.notification = notification
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    private suspend fun updateForegroundNotification(context: Context, message: String) {
        // Progress is null until files are counted, so early messages such as the validation error
        // show no bar. With 10 files, 3 published and 2 skipped, the bar reads 5 of 10.
        val progress = if (totalFileCount > 0) publishedCount + skippedCount else null
        val max = if (totalFileCount > 0) totalFileCount else null
        val notification = SyncZenNotificationManager.createSyncForegroundNotification(context, message, progress, max)
        this.notification = notification
        setForeground(ForegroundInfo(NOTIFICATION_ID, notification))
    }

    /**
     * Runs on the IO dispatcher because the database, the locks and the file copies all block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(appContext)

        val config = NasConfigRepository(db).getConfig()
        // The network check applies only when an SSID is configured. An unreadable SSID lets the
        // run proceed.
        if (config != null && config.wifiSsid != null) {
            val ssid = getCurrentSsid(appContext)
            if (ssid != null && ssid != config.wifiSsid) {
                db.syncLogDao().insert(
                    SyncLogEntry(timestamp = System.currentTimeMillis(), status = SyncStatus.FAILURE, message = "SSID ne correspond pas: attendu ${config.wifiSsid}, actuel $ssid")
                )
                return@withContext Result.failure()
            }
        }
        // Only one synchronisation may run at a time.
        val gate = SyncExecutionGate.acquire(File(appContext.filesDir, "synczen-sync.lock"))
            ?: run {
                // An overlapping run is logged as SUCCESS and returns success, so it is not
                // reported as a failed sync.
                db.syncLogDao().insert(SyncLogEntry(timestamp = System.currentTimeMillis(), status = SyncStatus.SUCCESS, message = "Synchronisation déjà en cours ; aucune seconde opération lancée."))
                return@withContext Result.success()
            }
        // The lock is released on every exit path, including cancellation and exceptions, and a
        // foreground promotion that fails.
        return@withContext gate.use {
            setForeground(createForegroundInfo(appContext, appContext.getString(R.string.notification_sync_in_progress)))
            try {
                runLocked(db)
            } catch (error: CancellationException) {
                // NonCancellable lets the suspending log insert run inside the cancelled
                // coroutine. The cancellation is rethrown afterwards.
                withContext(NonCancellable) {
                    try {
                        db.syncLogDao().insert(SyncLogEntry(timestamp = System.currentTimeMillis(), status = SyncStatus.FAILURE, message = "Synchronisation interrompue ; publications complètes conservées, temporaires non publiés conservés."))
                    } catch (ignored: Exception) {
                    }
                    SyncZenNotificationManager.cancelSyncNotification(appContext)
                }
                throw error
            } catch (error: Exception) {
                Log.e("SyncZen", "Synchronisation arrêtée ; configuration et fichiers existants conservés.", error)
                val safeMessage = "Synchronisation arrêtée ; configuration et fichiers existants conservés"
                try {
                db.syncLogDao().insert(
                    SyncLogEntry(timestamp = System.currentTimeMillis(), status = SyncStatus.FAILURE, message = "$safeMessage: ${error.message}")
                )
                } catch (ignored: Exception) {
                }
                SyncZenNotificationManager.cancelSyncNotification(appContext)
                Result.failure()
            }
        }
    }

    companion object {
        const val WORK_NAME = "synczen_sync_work"
        const val MANUAL_WORK_NAME = "synczen_manual_sync_work"
        /**
         * The same id is used for every foreground update, so each update replaces the previous
         * notification.
         */
        private const val NOTIFICATION_ID = 1
    }
}
