/*
 * Hosts the sync screen. It creates notification channels, restores the saved theme from private
 * preferences, and saves any theme the screen picks so it survives restarts.
 */
package fr.brariro.synczen

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import androidx.activity.ComponentActivity

import fr.brariro.synczen.data.SyncZenNotificationManager
import fr.brariro.synczen.ui.SyncScreen
import fr.brariro.synczen.ui.SyncViewModel
import fr.brariro.synczen.ui.theme.SyncThemeMode
import fr.brariro.synczen.ui.theme.SyncZenTheme

class MainActivity : ComponentActivity() {
    private val viewModel: SyncViewModel by viewModels()
    /**
     * Compose state, so assigning it in onThemeChanged recomposes both the theme wrapper and
     * SyncScreen.
     */
    private var themeMode by mutableStateOf(SyncThemeMode.LIGHT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncZenNotificationManager.createNotificationChannels(this)
        // onThemeChanged captures this same preferences object, so the read below and later writes
        // use the same theme_mode key.
        val preferences = getSharedPreferences("synczen_preferences", MODE_PRIVATE)

        // valueOf throws on an unknown stored name; runCatching then falls back to LIGHT instead
        // of crashing.
        themeMode = runCatching {
            SyncThemeMode.valueOf(preferences.getString("theme_mode", SyncThemeMode.LIGHT.name)!!)
        }.getOrDefault(SyncThemeMode.LIGHT)

        setContent {
            SyncZenTheme(themeMode = themeMode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // onThemeChanged updates the state first, so the screen redraws at once. It
                    // then saves the name with apply(), which writes in the background.
                    SyncScreen(
                        viewModel = viewModel,
                        themeMode = themeMode,
                        onThemeChanged = {
                            themeMode = it
                            preferences.edit().putString("theme_mode", it.name).apply()
                        }
                    )
                }
            }
        }
    }
}
