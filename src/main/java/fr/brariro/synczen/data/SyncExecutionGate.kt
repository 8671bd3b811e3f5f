/*
 * Gives at most one holder a non-blocking exclusive lock on a file. Acquire returns null instead
 * of waiting while the lock is held, and closing a gate releases the lock before closing the file.
 */
package fr.brariro.synczen.data

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

/** Verrou d'exécution exclusif reposant sur un verrou de fichier. */
internal class SyncExecutionGate private constructor(
    private val file: RandomAccessFile,
    private val lock: FileLock
) : Closeable {
    override fun close() = try { lock.release() } finally { file.close() }

    companion object {
        fun acquire(path: File): SyncExecutionGate? {
            val file = RandomAccessFile(path, "rw")
            try {
                // tryLock yields null when another process holds the lock and throws when this
                // process already does; both cases become null.
                val lock = try { file.channel.tryLock() } catch (e: OverlappingFileLockException) { null }
                return lock?.let { SyncExecutionGate(file, it) } ?: run { file.close(); null }
            } catch (e: Exception) {
                file.close(); throw e
            }
        }
    }
}
