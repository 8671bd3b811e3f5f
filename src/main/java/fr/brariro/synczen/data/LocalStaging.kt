/*
 * Keeps partial transfer files in a dedicated cache subdirectory. Construction ensures the
 * directory exists, create reserves a uniquely named empty file, and removeOrphans deletes
 * leftovers from interrupted runs.
 */
package fr.brariro.synczen.data

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.UUID

class LocalStaging(cache: File) {
    private val directory = File(cache, "synczen-staging-v1")
    private val ownedName = Regex("stage-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.part")
    init {
        // A symlinked or uncreatable directory aborts construction before any file is created or
        // deleted.
        if (Files.isSymbolicLink(directory.toPath()) || (!directory.isDirectory && !directory.mkdir()))
            throw SyncConflict("Cache de transfert inaccessible ; aucun nettoyage effectué")
    }
    fun create(expectedSize: Long?): File {
        // A null size skips the free-space check.
        if (expectedSize != null && expectedSize > directory.usableSpace)
            throw SyncConflict("Espace local insuffisant pour l'instantané du fichier ; aucun transfert lancé")
        val file = File(directory, "stage-${UUID.randomUUID()}.part")
        if (!file.createNewFile()) throw SyncConflict("Création exclusive du temporaire local refusée")
        return file
    }
    /**
     * Only regular, non-link files matching the exact stage-UUID pattern are deleted; one failed
     * delete throws and stops the sweep.
     */
    fun removeOrphans() = directory.listFiles()?.forEach { if (ownedName.matches(it.name) && Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) && !it.delete()) throw SyncConflict("Temporaire local interrompu impossible à libérer") }
        ?: throw SyncConflict("Cache de transfert illisible")
}
