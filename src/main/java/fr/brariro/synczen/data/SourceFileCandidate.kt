package fr.brariro.synczen.data

import D.a_2

/**
 * Pairs a source document with the remote path it is published to.
 */
data class SourceFileCandidate(
    val document: a_2,
    val path: RemotePath
)
