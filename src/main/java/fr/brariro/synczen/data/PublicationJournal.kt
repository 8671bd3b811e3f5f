/*
 * Stores and looks up SyncFileRecord entries by destination and path key.
 */
package fr.brariro.synczen.data

interface PublicationJournal {
    suspend fun get(destination: String, pathKey: String): SyncFileRecord?
    suspend fun put(record: SyncFileRecord)
}
