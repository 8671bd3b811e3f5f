/*
 * Room access to sync_file rows: a lookup by destination and path key, and an insert that replaces
 * any row with the same primary key.
 */
package fr.brariro.synczen.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncFileDao {
    @Query("SELECT * FROM sync_file WHERE destinationId = :destination AND pathKey = :path")
    suspend fun get(destination: String, path: String): SyncFileRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(record: SyncFileRecord)
}
