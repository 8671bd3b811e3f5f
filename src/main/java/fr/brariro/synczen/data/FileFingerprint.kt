/*
 * Hashes a stream with SHA-256 in 64 KiB chunks while counting its bytes, checking for coroutine
 * cancellation before every read.
 */
package fr.brariro.synczen.data

import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

data class FileFingerprint(val sha256: String, val size: Long) {
    companion object { suspend fun read(input: InputStream): FileFingerprint {
        val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(TRANSFER_BUFFER_SIZE); var total = 0L
        while (true) { currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break; if (read > 0) { digest.update(buffer, 0, read); total += read } }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return FileFingerprint(digest.digest().joinToString("") { "%02x".format(it) }, total)
    } }
}
