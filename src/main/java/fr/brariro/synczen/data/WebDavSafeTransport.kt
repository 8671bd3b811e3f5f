/*
 * Talks to a WebDAV server over HTTPS so files can be published without silently replacing remote
 * content. verifyPublicationSupport first runs a probe that writes two throwaway files and checks
 * that the server refuses an exclusive PUT onto an existing file and a MOVE with Overwrite: F onto
 * one; its outcome is cached per instance. Uploads go to temporary paths by exclusive PUT,
 * fingerprint reads a path and records its strong ETag, and the publish methods MOVE the temporary
 * into place under that ETag, so fingerprint must run on the temporary first. All requests pass
 * through url and response.
 */
package fr.brariro.synczen.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.xml.parsers.DocumentBuilderFactory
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
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads the stream into memory chunk by chunk, checking for cancellation before each read. With
 * limit 1_048_576, holding 1_044_480 bytes and reading 8_192 more gives 1_052_672, so it throws
 * before buffering them; exactly the limit is accepted.
 */
private suspend fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        coroutineContext.ensureActive()
        val read = read(buffer)
        if (read < 0) break
        if (output.size() + read > limit) throw SyncConflict("Description XML trop volumineuse")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

class WebDavSafeTransport(
    address: String,
    client: OkHttpClient,
    private val auth: String,
) : SafeRemoteTransport {
    /**
     * Copy of the caller's client that never retries after a connection failure, so a PUT or MOVE
     * that may already have reached the server is not sent again.
     */
    private val client = client
        .newBuilder()
        .retryOnConnectionFailure(false)
        .build()
    internal val base: HttpUrl = WebDavSecurity.requireHttpsUrl(address)
    /**
     * Becomes true only after a successful probe; verificationFailure keeps the first failure's
     * message, which is thrown again on every later call without probing again.
     */
    private var verified = false
    private var verificationFailure: String? = null

    init {
        require(base.query == null && base.fragment == null) {
            "La destination WebDAV ne doit pas contenir de requête ni fragment"
        }
        // Each non-empty raw path segment of the address is percent-decoded and passed to
        // RemotePath.validateSegment, so an address failing it is rejected at construction.
        URI(address.trim()).rawPath.split('/')
            .filter(String::isNotEmpty)
            .forEach { RemotePath.validateSegment(URLDecoder.decode(it.replace("+", ""), "UTF-8")) }
        // Redirect following must already be off on the given client, as WebDavSecurity.client
        // produces; response then receives any 3xx itself and refuses it.
        require(!client.followRedirects && !client.followSslRedirects) { "Redirections interdites" }
    }

    /**
     * Cancellation passes through uncached, so an interrupted probe runs again next time; any
     * other error is cached, keeping its own message for a SyncConflict and a generic one
     * otherwise.
     */
    override suspend fun verifyPublicationSupport() {
        if (verified) return
        verificationFailure?.let { throw SyncConflict(it) }
        try {
            probeSupport()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            val message = if (exception is SyncConflict) {
                exception.message.orEmpty()
            } else {
                "Garanties WebDAV non vérifiables : publication bloquée"
            }
            verificationFailure = message
            throw SyncConflict(message)
        }
        verified = true
    }

    private suspend fun probeSupport() {
        ensureDirectory(listOf(RemotePath.NAMESPACE))
        val probeId = UUID.randomUUID().toString()
        val first = RemotePath.probe(".synczen-probe-$probeId")
        val second = RemotePath.probe(".synczen-probe-$probeId-2")
        val contentA = "SyncZen synthetic publication probe A".toByteArray()
        val contentB = "SyncZen synthetic publication probe B".toByteArray()
        putExclusive(first, contentA.toRequestBody())
        putExclusive(second, contentB.toRequestBody())
        val firstBefore = fingerprint(first)
        val secondBefore = fingerprint(second)
        // Second exclusive PUT, with different content, onto the existing first file: only 412 is
        // accepted, and the first file's fingerprint must stay the same.
        response(request(url(first.segments))
            .header("If-None-Match", "*")
            .put(contentB.toRequestBody("application/octet-stream".toMediaType()))
            .build()) {
            if (it.code != 412) {
                throw SyncConflict("Publication bloquée : le serveur ne garantit pas la création exclusive")
            }
        }
        val firstAfterPut = fingerprint(first)
        if (firstAfterPut != firstBefore || firstBefore == null || secondBefore == null) {
            throw SyncConflict("Sonde exclusive incohérente : publication bloquée")
        }
        // Both files now exist, so a MOVE without overwrite must fail with 412 and leave both
        // untouched; move throws instead when the first file's ETag was weak or missing.
        if (move(first, second) != 412) {
            throw SyncConflict("Publication bloquée : le serveur ne respecte pas MOVE avec Overwrite: F")
        }
        val firstAfterMove = fingerprint(first)
        if (firstAfterMove != firstBefore) {
            throw SyncConflict("Publication bloquée : le serveur ne respecte pas MOVE avec Overwrite: F")
        }
        val secondAfterMove = fingerprint(second)
        if (secondAfterMove != secondBefore) {
            throw SyncConflict("Publication bloquée : le serveur ne respecte pas MOVE avec Overwrite: F")
        }
    }

    /**
     * Strong ETags from the latest fingerprint of each path, keyed by RemotePath.value; sent as
     * If-Match, they make a MOVE apply only while the content is still what was fingerprinted.
     */
    private val etags = mutableMapOf<String, String>()

    /**
     * Parents are created in the order path.parents lists them; a MKCOL whose own parent is absent
     * gets neither 201 nor 405 and throws.
     */
    override suspend fun ensureParents(path: RemotePath) {
        path.parents.forEach { ensureDirectory(it) }
    }

    /**
     * MKCOL on the slash-terminated URL: 201 means just created, 405 means something already
     * exists there, so a PROPFIND must confirm it is a collection.
     */
    private suspend fun ensureDirectory(segments: List<String>) {
        val url = url(segments, directory = true)
        val mkcol = request(url).method("MKCOL", null).build()
        val created = response(mkcol) {
            when (it.code) {
                201 -> true
                405 -> false
                else -> throw SyncConflict("Création du dossier refusée : HTTP ${it.code}")
            }
        }
        if (created) return
        val probe = request(url).header("Depth", "0").method(
            "PROPFIND",
            "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/></d:prop></d:propfind>"
                .toRequestBody("application/xml; charset=utf-8".toMediaType()),
        ).build()
        response(probe) { propfind ->
            if (propfind.code != 207) {
                throw SyncConflict("Dossier distant existant non vérifiable : HTTP ${propfind.code}")
            }
            val body = propfind.body ?: throw SyncConflict("Description du dossier absente")
            // The multistatus body is capped at 1 MiB and checked for DOCTYPE or ENTITY
            // declarations before any XML parser sees it.
            val bytes = body.byteStream().use { input ->
                input.readBytesLimited(1_048_576)
            }
            val xml = bytes.toString(Charsets.UTF_8)
            if (xml.contains("<!DOCTYPE") || xml.contains("<!ENTITY")) {
                throw SyncConflict("Description XML dangereuse refusée")
            }
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                isExpandEntityReferences = false
            }
            val document = factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
            // Depth 0 asks about the collection itself only, so exactly one response element is
            // expected.
            val responses = document.getElementsByTagNameNS("DAV:", "response")
            if (responses.length != 1) {
                throw SyncConflict("Description du dossier ambiguë")
            }
            val response = responses.item(0) as Element
            val href = response.getElementsByTagNameNS("DAV:", "href").item(0)?.textContent
            val resolved = href?.let {
                base.resolve(it)
            }
            // Paths are compared decoded: servers write percent-escapes in either case (%c3 / %C3).
            if (resolved == null || resolved.scheme != url.scheme || resolved.host != url.host ||
                resolved.port != url.port ||
                resolved.pathSegments.joinToString("/").trimEnd('/') != url.pathSegments.joinToString("/").trimEnd('/')) {
                throw SyncConflict("Description du dossier hors destination")
            }
            val propstats = response.getElementsByTagNameNS("DAV:", "propstat")
            var collection = false
            for (index in 0 until propstats.length) {
                val propstat = propstats.item(index) as Element
                val status = propstat.getElementsByTagNameNS("DAV:", "status").item(0)?.textContent.orEmpty()
                // The collection counts only if some propstat reports 200 and holds exactly one
                // DAV:collection: "HTTP/1.1 200 OK" qualifies, "HTTP/1.1 404 Not Found" and
                // "HTTP/1.1 2000" do not.
                if (Regex("HTTP/\\S+ 200(?: .*|$)").matches(status.trim()) &&
                    propstat.getElementsByTagNameNS("DAV:", "collection").length == 1) {
                    collection = true
                    break
                }
            }
            if (!collection) throw SyncConflict("Conflit : un parent existe sans être un dossier")
        }
    }

    /**
     * HEAD first: 404 returns null without downloading, 200 leads to a full GET whose body
     * FileFingerprint.read consumes; any other status throws.
     */
    override suspend fun fingerprint(path: RemotePath): FileFingerprint? {
        val head = request(url(path.segments)).head().build()
        val exists = response(head) {
            when (it.code) {
                404 -> false
                200 -> true
                else -> throw SyncConflict("Destination non vérifiable : HTTP ${it.code}")
            }
        }
        if (!exists) return null
        val get = request(url(path.segments)).get().build()
        return response(get) {
            if (it.code != 200 || it.body == null) {
                throw SyncConflict("Contenu distant non vérifiable : HTTP ${it.code}")
            }
            val fingerprint = it.body!!.byteStream().use { stream -> FileFingerprint.read(stream) }
            val etag = it.header("ETag")
            // Only a quoted, strong ETag is kept; a weak W/ tag or none removes the entry, so
            // after each successful read the entry reflects only that read.
            if (etag != null && etag.startsWith('"') && etag.endsWith('"')) etags[path.value] = etag else etags.remove(path.value)
            fingerprint
        }
    }

    override suspend fun uploadExclusive(path: RemotePath, file: File) {
        require(path.isTemporary) { "Le contenu source doit être envoyé uniquement vers un temporaire" }
        putExclusive(path, StreamingFileBody(file, coroutineContext))
    }

    /**
     * If-None-Match: * makes the server refuse when the path exists; only 201 counts, so a 204
     * replacement or a 412 conflict both throw.
     */
    private suspend fun putExclusive(path: RemotePath, body: RequestBody) {
        val put = request(url(path.segments))
            .header("If-None-Match", "*")
            .put(body)
            .build()
        response(put) {
            if (it.code != 201) {
                throw SyncConflict("Création exclusive refusée ou non garantie : HTTP ${it.code}")
            }
        }
    }

    /**
     * MOVE without overwrite: 201 means the target was free and is now filled; a 412 from an
     * existing target or a changed temporary throws.
     */
    override suspend fun publishNoReplace(temporary: RemotePath, path: RemotePath) {
        val status = move(temporary, path)
        if (status != 201) {
            throw SyncConflict("Conflit ou publication sans écrasement indisponible : HTTP $status")
        }
    }

    override suspend fun publishWithOverwrite(temporary: RemotePath, path: RemotePath) {
        val etag = etags[temporary.value] ?: throw SyncConflict("Publication indisponible : ETag absent")
        val status = request(url(temporary.segments))
            .header("Destination", url(path.segments).toString())
            .header("Overwrite", "T")
            .header("If-Match", etag)
            .method("MOVE", null)
            .build()
            .let { response(it) { move -> move.code } }
        if (status != 204 && status != 201) {
            throw SyncConflict("Échec de l'écrasement WebDAV : HTTP $status")
        }
    }

    override suspend fun delete(path: RemotePath) {
        val status = request(url(path.segments)).delete().build()
            .let { response(it) { delete -> delete.code } }
        if (status != 204 && status != 200 && status != 404) {
            throw SyncConflict("Échec de la suppression WebDAV : HTTP $status")
        }
    }

    private suspend fun move(source: RemotePath, target: RemotePath): Int {
        val etag = etags[source.value] ?: throw SyncConflict("Publication sûre indisponible : ETag fort absent")
        return request(url(source.segments))
            .header("Destination", url(target.segments).toString())
            .header("Overwrite", "F")
            .header("If-Match", etag)
            .method("MOVE", null)
            .build()
            .let { response(it) { move -> move.code } }
    }

    /**
     * Every request carries the credentials, asks for uncompressed content and bypasses caches, so
     * HEAD, GET and PROPFIND reflect the server's current state.
     */
    private fun request(url: HttpUrl): Request.Builder {
        return Request.Builder()
            .url(url)
            .header("Authorization", auth)
            .header("Accept-Encoding", "identity")
            .cacheControl(CacheControl.Builder().noCache().noStore().build())
    }

    /**
     * The response passed to block is closed once block returns or throws, so block must read
     * everything it needs inside.
     */
    private suspend fun <T> response(
        request: Request,
        block: suspend (Response) -> T,
    ): T {
        return coroutineScope {
            val call = client.newCall(request)
            // Cancels the blocking call as soon as this coroutine is cancelled.
            val watcher = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
                // Started undispatched, the watcher is already waiting before execute begins, so a
                // cancellation at any point cancels the call and execute fails with an
                // IOException.
                try {
                    awaitCancellation()
                } finally {
                    call.cancel()
                }
            }
            val result = try {
                try {
                    ensureActive()
                    call.execute().use { response ->
                        ensureActive()
                        if (response.code in 300..399) {
                            throw SyncConflict(WebDavSecurity.redirectMessage(response.code))
                        }
                        block(response)
                    }
                } catch (exception: IOException) {
                    // Turns an IOException caused by cancellation into a CancellationException;
                    // otherwise the IOException propagates unchanged.
                    ensureActive()
                    throw exception
                }
            } catch (exception: Throwable) {
                // coroutineScope waits for its children and the watcher only ends when cancelled,
                // so it is stopped on both paths; NonCancellable lets the join finish while this
                // coroutine is being cancelled.
                withContext(NonCancellable) {
                    watcher.cancelAndJoin()
                }
                throw exception
            }
            withContext(NonCancellable) {
                watcher.cancelAndJoin()
            }
            result
        }
    }

    internal fun url(segments: List<String>, directory: Boolean = false): HttpUrl {
        val builder = base.newBuilder()
        segments.forEach {
            RemotePath.validateSegment(it, true)
            builder.addPathSegment(it)
        }
        if (directory) builder.addPathSegment("")
        val url = builder.build()
        // Final guard that the result kept the base's scheme, host and port and lies below its
        // path; a failure throws IllegalStateException, not SyncConflict.
        check(url.isHttps && url.host == base.host && url.port == base.port)
        check(url.encodedPath.startsWith(base.encodedPath.trimEnd('/') + "/"))
        return url
    }
}
