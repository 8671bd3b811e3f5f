/*
 * Plain settings record for one NAS sync setup, with a default for every field.
 */
package fr.brariro.synczen.data

data class NasConfig(
    val id: Int = 1,
    val serverType: ServerType = ServerType.SMB,
    val address: String = "",
    val username: String = "",
    val password: String = "",
    val sourceFolderUris: String = "",
    val wifiSsid: String? = null,
    val requireCharging: Boolean = false,
    val conflictResolutionStrategy: ConflictResolutionStrategy = ConflictResolutionStrategy.SKIP,
    val lastSyncTimestamp: Long = 0L
) {
    /**
     * Splits the pipe-joined URIs and drops blank pieces, so "a||b|" gives [a, b] and an empty
     * string gives an empty list.
     */
    fun sourceFolderUriList(): List<String> = sourceFolderUris.split("|").filter { it.isNotBlank() }
}
