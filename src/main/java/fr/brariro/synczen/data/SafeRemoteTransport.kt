/*
 * Declares operations on RemotePath values: a support check, parent creation, fingerprinting and
 * exclusive upload. It also covers publishing a temporary upload onto its target, with or without
 * replacement, and deletion.
 */
package fr.brariro.synczen.data

import java.io.File

interface SafeRemoteTransport {
    suspend fun verifyPublicationSupport()
    suspend fun ensureParents(path: RemotePath)
    suspend fun fingerprint(path: RemotePath): FileFingerprint?
    suspend fun uploadExclusive(path: RemotePath, file: File)
    suspend fun publishNoReplace(temporary: RemotePath, target: RemotePath)
    @Throws(SyncConflict::class)
    suspend fun publishWithOverwrite(temporary: RemotePath, target: RemotePath)
    @Throws(SyncConflict::class)
    suspend fun delete(path: RemotePath)
}
