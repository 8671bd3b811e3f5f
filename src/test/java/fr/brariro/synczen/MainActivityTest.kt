/*
 * Launches the real MainActivity under Robolectric and checks the notification channel, the title
 * and each section of the settings screen.
 */
package fr.brariro.synczen

import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppRule is the outer rule so the keystore stub and test WorkManager exist before the compose
     * rule starts the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun startCreatesTheChannelAndShowsTheSettingsScreen() {
        val notifications = compose.activity.getSystemService(NotificationManager::class.java)
        // Looks the channel up by its id, so this id must match the one the app registers.
        assertNotNull(notifications.getNotificationChannel("synczen_sync_channel"))
        compose.onNodeWithText("SyncZen").assertExists()
        // Each text is scrolled to first, since entries off screen may not be in the semantics
        // tree yet.
        listOf(
            "Thème", "Dossiers à sauvegarder", "Connexion au NAS", "Wi-Fi domicile",
            "Conditions de lancement automatique", "Stratégie en cas de conflit", "Vérification",
            "Tester la connexion", "Enregistrer", "Lancer une synchro", "Dernière sauvegarde",
        ).forEach { text ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
            compose.onNodeWithText(text).assertExists()
        }
    }
}
