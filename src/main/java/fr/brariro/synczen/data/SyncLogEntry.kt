/*
 * Room row for one sync log entry; leaving id at 0 lets Room assign the next id on insert.
 */
package fr.brariro.synczen.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_log")
data class SyncLogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val status: SyncStatus,
    val message: String,
    val fileCount: Int = 0
)
