package fr.brariro.synczen.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        coroutineContext.ensureActive()
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so the buffer never exceeds limit; a body of exactly limit bytes
        // passes.
        if (output.size() + read > limit) throw SyncConflict("Description XML trop volumineuse")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
