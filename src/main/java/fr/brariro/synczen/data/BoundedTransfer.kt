/*
 * Copies a stream in fixed-size chunks while checking for coroutine cancellation, and runs a block
 * over a Closeable that a side coroutine closes if the scope is cancelled. Closing the resource
 * makes a blocked read or write fail, and useCancellable then reports the cancellation instead of
 * that I/O error.
 */
package fr.brariro.synczen.data

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val TRANSFER_BUFFER_SIZE = 64 * 1024

internal suspend fun InputStream.copyBounded(output: OutputStream): Long {
    val context = coroutineContext
    val buffer = ByteArray(TRANSFER_BUFFER_SIZE)
    var copiedBytes = 0L
    while (true) {
        context.ensureActive()
        val bytesRead = read(buffer)
        // Checked again after read returns, so bytes read after cancellation are dropped instead
        // of written.
        context.ensureActive()
        if (bytesRead < 0) return copiedBytes
        // A zero-byte read writes nothing and simply reads again.
        if (bytesRead == 0) continue
        output.write(buffer, 0, bytesRead)
        copiedBytes += bytesRead
    }
}

internal suspend inline fun <T : Closeable, R> T.useCancellable(
    crossinline block: suspend (T) -> R
): R = coroutineScope {
    val closed = AtomicBoolean(false)
    // Closes the resource on cancellation to unblock pending I/O
    val closer = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            // Skips closing when use has already closed the resource on normal exit.
            if (!closed.get()) {
                try {
                    close()
                } catch (e: Exception) {
                    // Best effort: the resource may already be closed
                }
            }
        }
    }
    try {
        use { resource ->
            coroutineContext.ensureActive()
            block(resource)
        }
    } catch (e: Exception) {
        // Report cancellation rather than the I/O error caused by closing
        coroutineContext.ensureActive()
        throw e
    } finally {
        closed.set(true)
        // NonCancellable lets the join finish even when the scope is already cancelled.
        withContext(NonCancellable) { closer.cancelAndJoin() }
    }
}
