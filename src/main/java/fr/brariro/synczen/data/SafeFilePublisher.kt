/*
 * Publishes a local file to a remote path by uploading it to a temporary path, checking the
 * temporary's fingerprint against the local one, then moving it into place and checking the final
 * path again. publish fingerprints the file and consults the journal by collision key. It hands an
 * already existing remote file to handleExistingFile, which applies the configured strategy. Each
 * upload path first writes a journal record with published = false and marks it published only
 * after the final path's fingerprint matches. Cancellation is rethrown; other exceptions become
 * NasResult.Failure.
 */
package fr.brariro.synczen.data

import java.io.File
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class SafeFilePublisher(
    private val destinationId: String,
    private val remote: SafeRemoteTransport,
    private val journal: PublicationJournal,
    private val conflictStrategy: ConflictResolutionStrategy = ConflictResolutionStrategy.SKIP
) {
    /**
     * Gère l'existence d'un fichier distant selon la stratégie [strategy] :
     * - SKIP : Saute le fichier (ne fait rien).
     * - OVERWRITE : Écrase l'existant via un fichier temporaire, avec repli sur suppression
     *   puis publication sans remplacement.
     * - RENAME : Renomme le fichier entrant avec un suffixe unique du type `_timestamp` avant de
     *   le publier sans écrasement.
     */
    private suspend fun handleExistingFile(
        path: RemotePath,
        file: File,
        content: FileFingerprint,
        existing: FileFingerprint,
        previous: SyncFileRecord?,
        strategy: ConflictResolutionStrategy
    ): NasResult {
        // The file counts as done only when the journal has an entry for this key and the remote
        // fingerprint equals the local one. The recorded hash and size must also match. For
        // example, a record left with published = false by an interrupted run, with a matching
        // remote file, is marked published and skipped.
        val isAlreadyPublished =
            previous != null &&
                existing == content && previous.sha256 == content.sha256 &&
                previous.size == content.size

        if (isAlreadyPublished) {
            journal.put(previous!!.copy(published = true))
            return NasResult.Skipped("Déjà publié et vérifié : ${path.value}")
        }

        return when (strategy) {
            // SKIP leaves both the remote file and the journal untouched.
            ConflictResolutionStrategy.SKIP -> {
                NasResult.Skipped("Fichier existant sauté : ${path.value}")
            }
            ConflictResolutionStrategy.OVERWRITE -> publishWithOverwrite(path, file, content)
            ConflictResolutionStrategy.RENAME -> publishWithRename(path, file, content)
        }
    }

    private suspend fun publishWithOverwrite(
        path: RemotePath,
        file: File,
        content: FileFingerprint
    ): NasResult {
        return try {
            try {
                // Failures while creating parents are swallowed here, so a missing parent only
                // shows up when the upload fails.
                remote.ensureParents(path)
            } catch (e: Exception) {
                // Les erreurs de création des dossiers parents sont ignorées
            }

            val temp = path.temporary()
            val recordTemp =
                SyncFileRecord(
                    destinationId,
                    path.collisionKey,
                    path.value,
                    content.sha256,
                    content.size,
                    published = false
                )
            // The record is written before any remote write, so an interrupted run still leaves
            // the intended path and hash in the journal.
            journal.put(recordTemp)

            remote.uploadExclusive(temp, file)
            // Verifies the temporary, which also gives WebDAV the ETag its overwriting MOVE needs.
            if (remote.fingerprint(temp) != content) throw SyncConflict("Transfert incomplet ou altéré")

            try {
                // If the overwriting move throws, the fallback deletes the existing file and then
                // publishes without replacement. Between those two calls the destination holds no
                // file.
                remote.publishWithOverwrite(temp, path)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it does not trigger the delete fallback.
                throw e
            } catch (e: Exception) {
                // Repli : suppression de l'existant puis publication sans remplacement
                try {
                    remote.delete(path)
                    remote.publishNoReplace(temp, path)
                } catch (delEx: Exception) {
                    // A fallback failure becomes a SyncConflict, which the outer catch turns into
                    // a Failure.
                    throw SyncConflict(
                        "Impossible d'écraser le fichier existant: ${delEx.message}"
                    )
                }
            }

            // The final path is checked because the fallback route may have been taken instead of
            // the overwriting move.
            if (remote.fingerprint(path) != content) {
                throw SyncConflict("Publication non vérifiée après écrasement")
            }
            journal.put(recordTemp.copy(published = true))
            NasResult.Success("Fichier écrasé : ${path.value}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NasResult.Failure("Erreur lors de l'écrasement : ${e.message}")
        }
    }

    private suspend fun publishWithRename(
        path: RemotePath,
        file: File,
        content: FileFingerprint
    ): NasResult {
        return try {
            val timestamp = System.currentTimeMillis()
            // The suffix goes after the whole last segment, extension included. For example,
            // "a.txt" with time 1234 becomes "a.txt_1234".
            val newName = "${path.segments.last()}_$timestamp"
            val newPath = path.sibling(newName)

            // Publication support is checked before parents are created or anything is uploaded.
            remote.verifyPublicationSupport()
            remote.ensureParents(newPath)

            val recordNew =
                SyncFileRecord(
                    destinationId,
                    newPath.collisionKey,
                    newPath.value,
                    content.sha256,
                    content.size,
                    published = false
                )
            // The record is keyed by the new path's collision key, so the journal entry for the
            // original path is left as it was.
            journal.put(recordNew)

            val temp = newPath.temporary()
            remote.uploadExclusive(temp, file)

            if (remote.fingerprint(temp) != content) {
                throw SyncConflict("Transfert incomplet ou altéré")
            }

            // Publishing without replacement means a clash at the renamed path fails instead of
            // overwriting.
            remote.publishNoReplace(temp, newPath)
            if (remote.fingerprint(newPath) != content) {
                throw SyncConflict("Publication non vérifiée")
            }
            journal.put(recordNew.copy(published = true))
            NasResult.Success("Fichier renommé et publié : ${newPath.value}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NasResult.Failure("Erreur lors du renommage : ${e.message}")
        }
    }

    suspend fun publish(
        path: RemotePath,
        file: File,
        expectedSize: Long? = null
    ): NasResult {
        // Declared outside the try so the catch can report a leftover temporary. It is set only
        // just before upload, so earlier failures add no temporary info.
        var temp: RemotePath? = null
        return try {
            // The whole file is read before any remote call. For example, with expectedSize 100
            // and a 90-byte file, publish returns Failure without touching the journal or the
            // remote.
            val content = file.inputStream().use { FileFingerprint.read(it) }
            if (expectedSize != null && content.size != expectedSize) return NasResult.Failure(
                "Transfert interrompu : taille source incohérente ; aucun fichier publié."
            )

            val previous = journal.get(destinationId, path.collisionKey)
            // Two different path strings can share a collision key, for instance through case or
            // Unicode form. The first one recorded keeps the key, and any later one is refused.
            if (previous != null && previous.remotePath != path.value)
                return NasResult.Failure(
                    "Conflit de nom/casse/Unicode : ${path.value} ; aucun écrasement.")

            // A null fingerprint is taken to mean no remote file exists, so the new-file path
            // below runs.
            val existing = remote.fingerprint(path)
            if (existing != null)
                return handleExistingFile(path, file, content, existing, previous, conflictStrategy)

            remote.verifyPublicationSupport()
            remote.ensureParents(path)

            val record =
                SyncFileRecord(
                    destinationId,
                    path.collisionKey,
                    path.value,
                    content.sha256,
                    content.size,
                    published = false
                )
            journal.put(record)

            // Cancellation is checked before the upload and again before the publish, so a
            // cancelled job stops before changing the remote.
            currentCoroutineContext().ensureActive()
            temp = path.temporary()
            remote.uploadExclusive(temp, file)

            if (remote.fingerprint(temp) != content)
                throw SyncConflict("Transfert incomplet ou altéré : publication refusée")

            currentCoroutineContext().ensureActive()
            remote.publishNoReplace(temp, path)

            if (remote.fingerprint(path) != content)
                throw SyncConflict(
                    "Publication non vérifiée : fichier conservé, intervention nécessaire")
            journal.put(record.copy(published = true))
            NasResult.Success("Fichier publié sans écrasement : ${path.value}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Messages from SyncConflict and WebDavSecurityException are passed through as they
            // are. TLS handshake and peer errors get a fixed certificate message, and every other
            // error gets a generic retry message.
            val message =
                if (e is SyncConflict || e is WebDavSecurityException) e.message.orEmpty()
                else if (e is SSLHandshakeException || e is SSLPeerUnverifiedException) "Connexion WebDAV TLS refusée : vérifiez le certificat et son nom d'hôte ; validation TLS conservée"
                else "Transfert interrompu ou publication incertaine ; une relance vérifiera la destination"
            // The temporary is not deleted here; its path is only appended to the failure message.
            val tempInfo = temp?.let { " ; temporaire conservé : ${it.value}" }.orEmpty()
            NasResult.Failure("$message$tempInfo")
        }
    }
}
