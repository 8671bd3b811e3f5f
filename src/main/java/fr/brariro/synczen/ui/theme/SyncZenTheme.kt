/*
 * Picks one of three fixed colour schemes from the saved theme mode and wraps the content in
 * MaterialTheme with it; in SYSTEM mode the choice between light and dark is made at composition
 * time.
 */
package fr.brariro.synczen.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only four colours are set, and every other slot keeps the default of lightColorScheme, or of
 * darkColorScheme for the two dark schemes.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1F6F6A),
    secondary = Color(0xFF4A635F),
    background = Color(0xFFF6FAF9),
    surface = Color(0xFFFFFFFF),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FD6CC),
    secondary = Color(0xFFB0CCC7),
    background = Color(0xFF101615),
    surface = Color(0xFF1A2120),
)

// Black surfaces with the cyan accent of CyanogenMod's holo look.
private val CyanogenColors = darkColorScheme(
    primary = Color(0xFF33B5E5),
    onPrimary = Color(0xFF000000),
    secondary = Color(0xFF0099CC),
    background = Color(0xFF000000),
    surface = Color(0xFF101418),
    onSurface = Color(0xFFE6F7FF),
)

/**
 * Applies the colour scheme of themeMode; SYSTEM follows the system's dark setting.
 */
@Composable
fun SyncZenTheme(themeMode: SyncThemeMode, content: @Composable () -> Unit) {
    // As an expression over an enum, this when must cover every SyncThemeMode, so a new mode will
    // not compile until it gets a scheme.
    val colors = when (themeMode) {
        SyncThemeMode.LIGHT -> LightColors
        SyncThemeMode.DARK -> DarkColors
        SyncThemeMode.SYSTEM -> if (isSystemInDarkTheme()) DarkColors else LightColors
        SyncThemeMode.CYANOGEN -> CyanogenColors
    }
    MaterialTheme(colorScheme = colors, content = content)
}
