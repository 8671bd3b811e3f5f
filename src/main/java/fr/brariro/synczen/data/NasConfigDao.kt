/*
 * Room access to the single nas_config row with id 1: a one-shot read, a Flow that re-emits on
 * table changes, a replacing insert, and a timestamp-only update.
 */
package fr.brariro.synczen.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NasConfigDao {
    @Query("SELECT * FROM nas_config WHERE id = 1")
    suspend fun getConfig(): StoredNasConfig?

    @Query("SELECT * FROM nas_config WHERE id = 1")
    fun observeConfig(): Flow<StoredNasConfig?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(config: StoredNasConfig)

    /**
     * Changes nothing if row 1 does not exist yet.
     */
    @Query("UPDATE nas_config SET lastSyncTimestamp = :timestamp WHERE id = 1")
    suspend fun updateLastSync(timestamp: Long)
}
