/*
 * Shared cases run by each subclass against the server it supplies. publish builds a
 * SafeFilePublisher keyed by a SHA-256 of the server type and trimmed address, backed by the
 * repository's safe transport and the Room journal, and runs it in a child coroutine; results are
 * then checked in the server's folder and in the journal. Each test draws a random source tree, so
 * its paths stay apart from earlier tests on the same server.
 */
package fr.brariro.synczen

import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.NasRepository
import fr.brariro.synczen.data.NasResult
import fr.brariro.synczen.data.PublicationJournal
import fr.brariro.synczen.data.RemotePath
import fr.brariro.synczen.data.RoomPublicationJournal
import fr.brariro.synczen.data.SafeFilePublisher
import fr.brariro.synczen.data.SyncFileRecord
import fr.brariro.synczen.servers.Loopback
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Test connection and publication against a real server, through NasRepository and
 * SafeFilePublisher joined as SyncWorker joins them.
 */
internal abstract class PublicationTest {
    @get:Rule
    val app = AppRule()

    @get:Rule
    val temp = TemporaryFolder()

    abstract val server: Loopback
    protected val config get() = server.config

    // A folder of its own for each test, since the server outlives the test.
    private val source = "content://fr.brariro.synczen.stubs.documents/tree/home%3A${UUID.randomUUID()}"
    /**
     * The remote path comes from the source tree and the two segments, and onServer finds the same
     * file under the server's root by its path value.
     */
    private val path = RemotePath.source(source, listOf("Été", "photo.jpg"))
    private val onServer get() = File(server.root, path.value)

    /**
     * Builds a new repository for each call and blocks until the connection test returns its
     * NasResult.
     */
    protected fun test(config: NasConfig = this.config) = runBlocking { NasRepository(config, app.context).testConnection() }

    private val journal get() = RoomPublicationJournal(AppDatabase.getInstance(app.context).syncFileDao())

    private fun publish(
        content: String,
        strategy: ConflictResolutionStrategy = ConflictResolutionStrategy.SKIP,
        journal: PublicationJournal = this.journal,
    ): Any? {
        val file = temp.newFile().apply { writeText(content) }
        // Derived from server type and address, so every publish to the same server shares one set
        // of journal rows.
        val publisher = SafeFilePublisher(
            destinationId = RemotePath.sha256("${config.serverType.name}|${config.address.trim()}"),
            remote = NasRepository(config, app.context).safeTransport(),
            journal = journal,
            conflictStrategy = strategy,
        )
        // The outcome is kept inside the job, so a cancellation shows as what publish threw.
        var outcome: Any? = null
        // A child cancelled with CancellationException does not fail its parent, so runBlocking
        // returns normally and outcome holds the exception.
        runBlocking { launch { outcome = try { publisher.publish(path, file, file.length()) } catch (e: CancellationException) { e } } }
        return outcome
    }

    private fun placeExisting(content: String) {
        // The file's folder may not exist on the server yet.
        onServer.parentFile!!.mkdirs()
        onServer.writeText(content)
        server.handOver()
    }

    /** The names in the file's folder, so a leftover temporary or a renamed copy shows. */
    private fun namesBeside() = onServer.parentFile!!.list()!!.sorted()

    @Test
    fun connectionTestSucceeds() {
        val result = test()
        assertTrue("$result", result is NasResult.Success && result.message.startsWith("OK"))
    }

    @Test
    fun wrongPasswordFails() {
        assertTrue(test(config.copy(password = "wrong")) is NasResult.Failure)
    }

    @Test
    fun newFileIsPublishedVerifiedAndJournaled() {
        // First publication of new content succeeds with the no-overwrite message.
        assertEquals(NasResult.Success("Fichier publié sans écrasement : ${path.value}"), publish("première version"))
        assertEquals("première version", onServer.readText())
        // Only the final name remains, so no temporary copy is left beside it.
        assertEquals(listOf("photo.jpg"), namesBeside())
        val record = runBlocking {
            // The journal row is found by the destination hash and the path's collision key.
            AppDatabase.getInstance(app.context).syncFileDao().get(RemotePath.sha256("${config.serverType.name}|${config.address}"), path.collisionKey)
        }
        assertTrue(record!!.published)

        // The same content again is reported as already published and verified.
        assertEquals(NasResult.Skipped("Déjà publié et vérifié : ${path.value}"), publish("première version"))
    }

    @Test
    fun skipLeavesTheExistingFile() {
        placeExisting("sur le NAS")
        assertEquals(NasResult.Skipped("Fichier existant sauté : ${path.value}"), publish("du téléphone"))
        assertEquals("sur le NAS", onServer.readText())
    }

    @Test
    fun overwriteReplacesTheExistingFile() {
        placeExisting("sur le NAS")
        assertEquals(NasResult.Success("Fichier écrasé : ${path.value}"), publish("du téléphone", ConflictResolutionStrategy.OVERWRITE))
        assertEquals("du téléphone", onServer.readText())
        // The overwrite leaves no temporary file beside the replaced one.
        assertEquals(listOf("photo.jpg"), namesBeside())
    }

    @Test
    fun cancelledOverwriteStaysACancellation() {
        placeExisting("sur le NAS")
        // The run is cancelled where the overwrite journals its temporary, before the upload.
        val cancelling = object : PublicationJournal by journal {
            override suspend fun put(record: SyncFileRecord) = currentCoroutineContext().cancel()
        }
        val outcome = publish("du téléphone", ConflictResolutionStrategy.OVERWRITE, cancelling)
        assertTrue("$outcome", outcome is CancellationException)
        // Cancelled before the upload, the existing file keeps its content.
        assertEquals("sur le NAS", onServer.readText())
    }

    @Test
    fun renamePublishesBesideTheExistingFile() {
        placeExisting("sur le NAS")
        val result = publish("du téléphone", ConflictResolutionStrategy.RENAME)
        assertTrue("$result", result is NasResult.Success)
        assertEquals("sur le NAS", onServer.readText())
        // Exactly one other name appears, of the form photo.jpg_ followed by digits, holding the
        // phone's content while the original stays.
        val renamed = namesBeside().single { it != "photo.jpg" }
        assertTrue(renamed, renamed.matches(Regex("photo\\.jpg_\\d+")))
        assertEquals("du téléphone", File(onServer.parentFile, renamed).readText())
    }
}
