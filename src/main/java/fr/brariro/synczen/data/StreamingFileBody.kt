/*
 * OkHttp body that streams a file in fixed-size chunks and checks coroutine cancellation before
 * and after each read. It is one-shot, and its declared length is taken once at construction.
 */
package fr.brariro.synczen.data

import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class StreamingFileBody(
    private val file: File,
    private val context: CoroutineContext
) : RequestBody() {
    private val length = file.length()
    override fun contentLength() = length
    override fun contentType() = "application/octet-stream".toMediaType()
    override fun isOneShot() = true
    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(TRANSFER_BUFFER_SIZE)
        var sent = 0L
        file.inputStream().use { input ->
            while (true) {
                context.ensureActive(); val read = input.read(buffer); context.ensureActive()
                if (read < 0) break
                if (read > 0) { sink.write(buffer, 0, read); sent += read }
            }
        }
        // A file that grew or shrank after construction gives a different count here, so the
        // upload fails instead of passing as complete.
        if (sent != length) throw IOException("Instantané local modifié pendant le transfert")
    }
}
