/*
 * Room access to the sync log: an insert returns the generated row id, and observation keeps
 * emitting the fifty newest entries, latest first.
 */
package fr.brariro.synczen.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncLogDao {
    @Insert
    suspend fun insert(entry: SyncLogEntry): Long

    @Query("SELECT * FROM sync_log ORDER BY timestamp DESC LIMIT 50")
    fun observeRecent(): Flow<List<SyncLogEntry>>
}
