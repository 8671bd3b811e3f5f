/*
 * Room entity stored in table nas_config under an integer primary key, keeping server, credential,
 * source folder and sync condition settings as flat columns.
 */
package fr.brariro.synczen.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "nas_config")
data class StoredNasConfig(
    @PrimaryKey val id: Int,
    val serverType: ServerType,
    val address: String,
    val usernameEncrypted: String,
    val passwordEncrypted: String,
    val sourceFolderUris: String,
    val wifiSsid: String?,
    val requireCharging: Boolean,
    val conflictResolutionStrategy: ConflictResolutionStrategy,
    val lastSyncTimestamp: Long
)
