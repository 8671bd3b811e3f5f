/*
 * Recursively walks a document tree depth first and returns each readable file with the remote
 * path built from the names along the way. One set of visited folder URIs is shared by every call.
 * Any unreadable folder or file, missing name or repeated folder aborts the whole scan instead of
 * yielding a partial list.
 */
package fr.brariro.synczen.data

import androidx.documentfile.provider.DocumentFile

internal object SourceTreeScanner {
    fun scan(sourceUri: String, root: DocumentFile): List<SourceFileCandidate> =
        buildList { visit(linkedSetOf(), this, sourceUri, root, emptyList()) }

    private fun visit(
        ancestors: MutableSet<String>,
        result: MutableList<SourceFileCandidate>,
        sourceUri: String,
        directory: DocumentFile,
        pathSegments: List<String>
    ) {
        if (!(directory.exists() && directory.isDirectory && directory.canRead())) {
            throw SyncConflict("Dossier source inaccessible : aucun fichier supprimé")
        }
        // The set is never pruned, so it holds every folder visited so far, and any URI seen a
        // second time throws.
        if (!ancestors.add(directory.uri.toString())) throw SyncConflict("Cycle ou alias de dossier SAF")
        require(pathSegments.size < 62) { "Arborescence trop profonde" }
        directory.listFiles().forEach { child ->
            val name = child.name ?: throw SyncConflict("Nom source absent : chemin non publiable")
            RemotePath.validateSegment(name)
            val nextPath = pathSegments + name
            when {
                child.isDirectory -> visit(ancestors, result, sourceUri, child, nextPath)
                child.isFile -> {
                    if (!child.canRead()) throw SyncConflict("Fichier source illisible")
                    result += SourceFileCandidate(child, RemotePath.source(sourceUri, nextPath))
                }
            }
        }
    }
}
