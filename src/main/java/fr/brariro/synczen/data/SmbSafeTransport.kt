/*
 * Implements SafeRemoteTransport over SMB with jcifs. The constructor checks the base URL once.
 * Each operation turns a RemotePath's segments into an SmbFile under that base through resource,
 * and closes it after use. Content is first written to a temporary path by exclusive creation. It
 * is then published by renaming it onto the final path, either refusing an existing target or
 * deleting that target first. Most jcifs SmbException failures are rethrown as SyncConflict.
 */
package fr.brariro.synczen.data

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URLDecoder
import jcifs.CIFSContext
import jcifs.SmbConstants
import jcifs.smb.SmbException
import jcifs.smb.SmbFile

class SmbSafeTransport(private val base: String, private val context: CIFSContext) : SafeRemoteTransport {
    init {
        val parsed = URI(base)
        val host = parsed.host
        // Accepts only an smb URL that has a host and no user info, query or fragment, so the base
        // string itself carries no credentials.
        require(parsed.scheme.equals("smb", ignoreCase = true) && !host.isNullOrEmpty() && parsed.userInfo == null && parsed.query == null && parsed.fragment == null) { "Destination SMB invalide" }
        // A literal '+' in the path must survive URL decoding
        val segments = parsed.rawPath.split("/").filter { it.isNotEmpty() }.map { segment -> URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8") }
        require(segments.isNotEmpty()) { "Partage SMB obligatoire" }
        segments.forEach { RemotePath.validateSegment(it) }
    }

    private fun resource(
        segments: List<String>,
        directory: Boolean = false
    ): SmbFile {
        // Every segment is checked again with validateSegment's second argument set to true before
        // the URL is built, on each access and not only at construction.
        segments.forEach { RemotePath.validateSegment(it, true) }
        // The base is joined to the segments by one '/', whether or not it ends with one, and a
        // trailing '/' marks the URL as a directory for jcifs.
        return SmbFile(base.trimEnd('/') + "/" + segments.joinToString("/") + if (directory) "/" else "", context)
    }

    @Throws(SyncConflict::class)
    override suspend fun delete(path: RemotePath) = resource(path.segments).use {
        // A missing file counts as already deleted; only a delete that throws becomes a
        // SyncConflict.
        if (it.exists()) try { it.delete() } catch (exception: SmbException) { throw SyncConflict("Impossible de supprimer le fichier SMB: ${exception.message}") }
    }

    override suspend fun ensureParents(path: RemotePath) = path.parents.forEach {
        resource(it, true).use { directory ->
            if (!directory.exists()) {
                // A failing mkdir is tolerated when a directory exists afterwards, for example one
                // created concurrently by another client.
                try { directory.mkdir() } catch (exception: SmbException) { if (!directory.exists() || !directory.isDirectory) throw exception }
            }
            // Also rejects an existing parent that is a regular file rather than a directory.
            if (!directory.isDirectory) throw SyncConflict("Conflit SMB : parent non répertoire")
        }
    }

    override suspend fun fingerprint(path: RemotePath): FileFingerprint? = resource(path.segments).use {
        // A null result means no file exists; a directory or other non-regular entry is a conflict
        // instead.
        if (!it.exists()) return null
        if (!it.isFile) throw SyncConflict("Conflit SMB : destination existante non régulière")
        it.inputStream.useCancellable { input -> FileFingerprint.read(input) }
    }

    override suspend fun publishNoReplace(
        temporary: RemotePath,
        path: RemotePath
    ) {
        // With replace set to false, an existing destination makes the rename fail, and the
        // temporary file is left in place.
        resource(temporary.segments).use { source ->
            resource(path.segments).use { destination ->
                try { source.renameTo(destination, false) } catch (_: SmbException) { throw SyncConflict("Conflit ou publication SMB sans écrasement refusée ; temporaire conservé") }
            }
        }
    }

    @Throws(SyncConflict::class)
    override suspend fun publishWithOverwrite(temporary: RemotePath, path: RemotePath) {
        resource(temporary.segments).use { source ->
            resource(path.segments).use { destination ->
                try {
                    // The delete and the rename are separate steps, so between them the path
                    // briefly has no file.
                    if (destination.exists()) destination.delete()
                    source.renameTo(destination, false)
                } catch (exception: SmbException) { throw SyncConflict("Impossible d'écraser le fichier SMB: ${exception.message}") }
            }
        }
    }

    override suspend fun uploadExclusive(path: RemotePath, file: File) {
        // Raw content may only go to a temporary path; giving it the final name is left to the
        // publish methods.
        require(path.isTemporary) { "Le contenu source doit être envoyé uniquement vers un temporaire" }
        resource(path.segments).use { destination ->
            // Exclusive creation: fails if the temporary already exists
            val output = destination.openOutputStream(
                false,
                SmbConstants.O_CREAT or SmbConstants.O_EXCL or SmbConstants.O_WRONLY,
                SmbConstants.FILE_WRITE_DATA,
                SmbConstants.FILE_NO_SHARE
            )
            output.useCancellable { stream ->
                FileInputStream(file).use { input -> input.copyBounded(stream) }
            }
        }
    }

    override suspend fun verifyPublicationSupport() {
        // check throws IllegalStateException when the configured minimum protocol version is below
        // SMB2.
        check(context.config.minimumVersion.isSMB2) { "Publication sûre exige SMB2 ou SMB3" }
    }
}
