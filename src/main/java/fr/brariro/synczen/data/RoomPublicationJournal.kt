/*
 * Implements PublicationJournal by passing each get and put straight to SyncFileDao.
 */
package fr.brariro.synczen.data

class RoomPublicationJournal(private val dao: SyncFileDao) : PublicationJournal {
    override suspend fun get(destination: String, pathKey: String): SyncFileRecord? = dao.get(destination, pathKey)
    override suspend fun put(record: SyncFileRecord) {
        dao.put(record)
    }
}
