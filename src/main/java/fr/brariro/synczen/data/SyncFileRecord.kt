/*
 * Room row keyed by destination and path key together, so each destination holds at most one
 * record per path key.
 */
package fr.brariro.synczen.data

import androidx.room.Entity

@Entity(
    tableName = "sync_file",
    primaryKeys = ["destinationId", "pathKey"],
)
data class SyncFileRecord(
    val destinationId: String,
    val pathKey: String,
    val remotePath: String,
    val sha256: String,
    val size: Long,
    val published: Boolean,
)
