/*
 * Pairs a source DocumentFile with the RemotePath it is synced to.
 */
package fr.brariro.synczen.data

import androidx.documentfile.provider.DocumentFile

data class SourceFileCandidate(
    val document: DocumentFile,
    val path: RemotePath
)
