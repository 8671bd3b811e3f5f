/*
 * Robolectric tests that drive MainActivity's settings screen as a user would, scrolling to each
 * control, clicking and typing, then checking what the database, WorkManager and the drawn pixels
 * hold. Work often finishes on other threads, so checks poll through waitFor until a condition
 * holds or ten seconds pass. A stub document provider answers the folder picker, and a local
 * socket that never replies plays an unresponsive server.
 */
package fr.brariro.synczen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.work.NetworkType
import androidx.work.WorkManager
import fr.brariro.synczen.data.AppDatabase
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.NasConfigRepository
import fr.brariro.synczen.data.ServerType
import fr.brariro.synczen.data.SyncLogEntry
import fr.brariro.synczen.data.SyncStatus
import fr.brariro.synczen.stubs.LocalFolderDocumentsProvider
import fr.brariro.synczen.ui.SyncScreenSettingsCard
import fr.brariro.synczen.ui.SyncViewModel
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SyncScreenTest {
    private val app = AppRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val temp = TemporaryFolder()

    /**
     * The temporary folder is outermost so it lasts the whole activity, and AppRule wraps the
     * compose rule so its setup runs before the activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(temp).around(app).around(compose)

    private val db get() = AppDatabase.getInstance(app.context)
    /**
     * Reads the stored config through a new repository, or null when none is saved.
     */
    private fun storedConfig() = runBlocking { NasConfigRepository(db).getConfig() }

    /** The node with this text, scrolled into view first as a user would. */
    private fun shown(text: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /**
     * Polls until condition holds: each round lets Compose go idle first, and after ten seconds
     * check throws IllegalStateException.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition still not met after 10 s" }
            Thread.sleep(20)
        }
    }

    /**
     * With substring set, any node whose text contains text matches.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Draws the whole window into a bitmap and samples the pixel four from the left edge at
     * mid-height, a point the test expects to show the background.
     */
    private fun backgroundPixel(): Int {
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap.getPixel(4, root.height / 2)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeRecoloursAtOnceAndSurvivesARestart() {
        // Themes are clicked in this order, each starting from the previous one; the system theme
        // is expected to match the light one here.
        val background = mapOf(
            "Sombre" to 0xFF101615.toInt(), "CyanogenMOD" to 0xFF000000.toInt(),
            "Système" to 0xFFF6FAF9.toInt(), "Clair" to 0xFFF6FAF9.toInt(),
        )
        background.forEach { (label, colour) ->
            shown(label).performClick()
            assertEquals(label, colour, backgroundPixel())
            // Recreating the activity checks that the chosen theme was stored, not just applied.
            compose.activityRule.scenario.recreate()
            assertEquals("$label after restart", colour, backgroundPixel())
        }
    }

    @Test
    fun pickedFolderIsStoredAndListedByName() {
        // One folder is already stored, so the picked one must be appended.
        runBlocking { NasConfigRepository(db).upsert(NasConfig(sourceFolderUris = "content://a/tree/home%3AA")) }
        temp.newFolder("Photos")
        // Serves the temporary folder's Photos subfolder through the stub provider and returns its
        // tree URI.
        val tree = LocalFolderDocumentsProvider.install(temp.root, "Photos")
        shown("+ Ajouter un dossier").performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric records the picker's intent instead of opening it, and receiveResult feeds
        // the chosen tree back as the picker would.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        // Folder URIs are stored joined by |, new ones after old ones.
        waitFor { storedConfig()?.sourceFolderUris == "content://a/tree/home%3AA|$tree" }
        waitForText("• Photos")
    }

    @Test
    fun folderIsRemovedFromTheLaunchedScreen() {
        // Two folders, so removing the first must leave exactly the second.
        runBlocking { NasConfigRepository(db).upsert(NasConfig(sourceFolderUris = "content://a/tree/home%3AA|content://a/tree/home%3AB")) }
        waitForText("• A")
        compose.onAllNodesWithContentDescription("Retirer le dossier").onFirst().performClick()
        waitFor { storedConfig()?.sourceFolderUris == "content://a/tree/home%3AB" }
    }

    @Test
    fun editedFormIsWhatGetsSaved() {
        shown("WebDAV").performClick()
        shown("Adresse IP / nom d'hôte").performTextInput("https://nas.local/dav/")
        shown("Utilisateur").performTextInput("alice")
        shown("Mot de passe").performTextInput("s3cret")
        shown("Nom du réseau (SSID)").performTextInput("Maison")
        shown("Exiger la charge")
        // onNode fails unless exactly one toggleable node is in the tree, so this relies on the
        // charging switch being the only one.
        compose.onNode(isToggleable()).performClick()
        shown("Renommer").performClick()
        shown("Enregistrer").performClick()
        waitFor { storedConfig() != null }
        // Fields the form did not touch must keep NasConfig's defaults.
        assertEquals(
            NasConfig(
                serverType = ServerType.WEBDAV, address = "https://nas.local/dav/", username = "alice",
                password = "s3cret", wifiSsid = "Maison", requireCharging = true,
                conflictResolutionStrategy = ConflictResolutionStrategy.RENAME,
            ),
            storedConfig()
        )
    }

    @Test
    fun settingsCardMasksThePassword() {
        // Shows the card alone, with empty state holders, so no saved config can fill its fields.
        compose.activityRule.scenario.onActivity { activity ->
            activity.setContent {
                LazyColumn {
                    item {
                        SyncScreenSettingsCard(
                            mutableStateOf(ServerType.SMB), mutableStateOf(""), mutableStateOf(false), mutableStateOf(""),
                            mutableStateOf(ConflictResolutionStrategy.SKIP), mutableStateOf(""), mutableStateOf(""),
                            SyncViewModel(activity.application), mutableStateOf(null), mutableStateOf(false),
                            mutableStateOf(null), mutableStateOf(null),
                        )
                    }
                }
            }
        }
        compose.onNodeWithText("Mot de passe").performTextInput("s3cret")
        // The typed password must appear in no node's text.
        assertTrue(compose.onAllNodes(hasText("s3cret")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun testConnectionShowsTheSpinnerThenTheResult() {
        shown("Tester la connexion").performClick()
        // A blank address is refused before any connection is tried.
        waitForText("Adresse du serveur obligatoire")

        // A server that accepts and never answers keeps the test running until it hangs up.
        ServerSocket(0).use { server ->
            val peer = thread { server.accept().use { Thread.sleep(2_000) } }
            shown("Adresse IP / nom d'hôte").performTextInput("smb://127.0.0.1:${server.localPort}/share/")
            shown("Tester la connexion").performClick()
            waitForText("Test en cours…")
            // After the peer hangs up, the connection test ends in failure.
            peer.join()
        }
        waitForText("Échec : ", substring = true)
    }

    @Test
    fun saveStoresCredentialsEncryptedAndSchedulesTheHourlySync() {
        shown("Adresse IP / nom d'hôte").performTextInput("smb://nas.local/backup/")
        shown("Utilisateur").performTextInput("alice")
        shown("Mot de passe").performTextInput("s3cret")
        shown("Enregistrer").performClick()
        waitForText("Enregistré avec succès !")

        db.openHelper.readableDatabase.query("SELECT usernameEncrypted, passwordEncrypted FROM nas_config").use {
            assertTrue(it.moveToFirst())
            // Both stored credentials carry the v1: prefix and hide their plaintext.
            assertTrue(it.getString(0).startsWith("v1:") && it.getString(1).startsWith("v1:"))
            assertFalse(it.getString(0).contains("alice") || it.getString(1).contains("s3cret"))
        }
        // Saving must register exactly one work under this unique name.
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("synczen_sync_work").get().single()
        // Only unmetered networks are allowed, and charging stays off because the form left it
        // unset.
        assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)
        assertFalse(work.constraints.requiresCharging())

        compose.activityRule.scenario.recreate()
        // After a restart the username is read back from the database into its field.
        waitFor { shown("Utilisateur").fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text == "alice" }
    }

    @Test
    fun blankAddressIsRefusedAndNothingIsSaved() {
        shown("Utilisateur").performTextInput("alice")
        shown("Enregistrer").performClick()
        waitForText("Adresse du serveur obligatoire")
        // The refusal comes before both the database write and the scheduling.
        assertNull(storedConfig())
        assertTrue(WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("synczen_sync_work").get().isEmpty())
    }

    @Test
    fun syncNowEnqueuesTheManualRun() {
        shown("Lancer une synchro").performClick()
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("synczen_manual_sync_work").get().single()
        // WorkManager tags each request with its worker's class name, so this tag shows which
        // worker the manual run starts.
        assertTrue(work.tags.contains("fr.brariro.synczen.worker.SyncWorker"))
    }

    @Test
    fun recentLogsShowNewestFirstWithTheirSymbol() {
        runBlocking {
            // The older failure is inserted first, so display order must come from the timestamps.
            db.syncLogDao().insert(SyncLogEntry(timestamp = 1_000, status = SyncStatus.FAILURE, message = "ancien échec"))
            db.syncLogDao().insert(SyncLogEntry(timestamp = 2_000, status = SyncStatus.SUCCESS, message = "récent succès"))
        }
        shown("Dernière sauvegarde")
        waitForText("ancien échec", substring = true)
        // Scrolls to the older entry so both log lines are laid out before their positions are
        // compared.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("ancien échec", substring = true))
        val newer = compose.onNode(hasText("récent succès", substring = true)).fetchSemanticsNode().boundsInRoot.top
        val older = compose.onNode(hasText("ancien échec", substring = true)).fetchSemanticsNode().boundsInRoot.top
        // A smaller top is higher on screen, so the newer entry comes first.
        assertTrue(newer < older)
        // The success and failure rows each show a symbol.
        compose.onNodeWithText("✓").assertExists()
        compose.onNodeWithText("!").assertExists()
    }
}
