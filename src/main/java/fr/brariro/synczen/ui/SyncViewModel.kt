/*
 * Holds the NAS settings screen state. It exposes the stored config and recent sync logs as
 * StateFlows that keep their upstream for 5 seconds after the last collector leaves, and reports
 * outcomes through two string flows: one for saving and folder edits, one for connection tests.
 * Saving writes the config and then schedules an hourly background sync. Folder edits read, change
 * and rewrite the pipe-joined URI list inside a coroutine.
 */
package fr.brariro.synczen.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.NasConfigRepository
import fr.brariro.synczen.data.NasRepository
import fr.brariro.synczen.data.NasResult
import fr.brariro.synczen.worker.SyncWorker

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** NAS configuration, sync log and manual-control state holder. */
class SyncViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.getInstance(application)
    private val workManager = WorkManager.getInstance(application)
    internal val configs = NasConfigRepository(db)
    private val _saveResult = MutableStateFlow<String?>(null)
    val saveResult: StateFlow<String?> = _saveResult
    val config = configs.observeConfig()
        .catch {
            // Cancellation is rethrown so the collector stops normally. Any other failure ends the
            // flow, keeps config at its last value (null if none arrived) and leaves an error on
            // saveResult.
            if (it is CancellationException) throw it
            _saveResult.value = "Erreur : configuration NAS inaccessible ; données conservées."
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * Log read failures reuse the config error text and also surface through saveResult.
     */
    val recentLogs = db.syncLogDao().observeRecent()
        .catch {
            if (it is CancellationException) throw it
            _saveResult.value = "Erreur : configuration NAS inaccessible ; données conservées."
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val _testResult = MutableStateFlow<String?>(null)
    val testResult:StateFlow<String?> =_testResult

    /**
     * Work runs only on an unmetered network, and only while charging when the config asks for it.
     * The UPDATE policy applies the new request to work already enqueued under WORK_NAME instead
     * of adding a second schedule.
     */
    internal fun scheduleAutoSync(config: NasConfig) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresCharging(config.requireCharging)
            .build()
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 1L, TimeUnit.HOURS)
            .setConstraints(constraints).build()
        workManager.enqueueUniquePeriodicWork(SyncWorker.WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun forceSyncNow() {
        // The full_sync flag is passed as worker input. With the KEEP policy, a new request is
        // dropped while an unfinished manual sync is still queued under MANUAL_WORK_NAME.
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java).setInputData(Data.Builder().putBoolean("full_sync", true).build()).build()
        workManager.enqueueUniqueWork(SyncWorker.MANUAL_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    /**
     * A default NasConfig is used when nothing is stored yet. Duplicates are not filtered, so
     * adding "a" to [a] stores "a|a".
     */
    fun addSourceFolder(uri:String){viewModelScope.launch{try{val current=configs.getConfig()?:NasConfig();val next=current.sourceFolderUriList()+uri;configs.upsert(current.copy(sourceFolderUris=next.joinToString("|")))}catch(exception:Exception){if(exception is CancellationException)throw exception;_saveResult.value="Erreur : configuration NAS inaccessible ; données conservées."}}}

    /**
     * Nothing happens when no config is stored. List minus removes only the first match, so
     * removing "a" from [a, a] leaves "a".
     */
    fun removeSourceFolder(uri:String){viewModelScope.launch{try{val current=configs.getConfig()?:return@launch;val next=current.sourceFolderUriList()-uri;configs.upsert(current.copy(sourceFolderUris=next.joinToString("|")))}catch(exception:Exception){if(exception is CancellationException)throw exception;_saveResult.value="Erreur : configuration NAS inaccessible ; données conservées."}}}

    fun saveConfig(newConfig: NasConfig) {
        viewModelScope.launch {
            try {
                _saveResult.value=SAVE_IN_PROGRESS
                val config=newConfig.copy(address=newConfig.address.trim(),username=newConfig.username.trim())
                // The check runs after trimming, so an address of "  " is rejected and nothing is
                // written.
                if(config.address.isBlank()){_saveResult.value="Adresse du serveur obligatoire";return@launch}
                // Scheduling follows the upsert, so a failed write never reschedules the sync.
                configs.upsert(config);scheduleAutoSync(config);_saveResult.value=SAVE_SUCCESS
            } catch (exception: Exception) {
                if(exception is CancellationException)throw exception;_saveResult.value="Erreur : configuration NAS inaccessible ; données conservées."
            }
        }
    }

    /**
     * The Success and Skipped messages are shown unchanged, while a Failure message is prefixed
     * with "Échec : ".
     */
    fun testConnection(candidate: NasConfig) { viewModelScope.launch { if(candidate.address.isBlank()){_testResult.value="Adresse du serveur obligatoire";return@launch};_testResult.value=TEST_IN_PROGRESS;_testResult.value=when(val result=NasRepository(candidate,getApplication()).testConnection()){is NasResult.Success->result.message;is NasResult.Failure->"Échec : ${result.message}";is NasResult.Skipped->result.message}}
    }

    companion object {
        const val TEST_IN_PROGRESS = "Test en cours…"
        const val SAVE_IN_PROGRESS = "Enregistrement en cours…"
        const val SAVE_SUCCESS = "Configuration enregistrée"
    }
}
