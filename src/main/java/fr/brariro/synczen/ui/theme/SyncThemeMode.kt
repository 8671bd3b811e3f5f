package fr.brariro.synczen.ui.theme

/**
 * Stored by name in the preferences, so renaming a constant resets a saved choice to LIGHT.
 */
enum class SyncThemeMode {
    LIGHT, DARK, SYSTEM, CYANOGEN
}
