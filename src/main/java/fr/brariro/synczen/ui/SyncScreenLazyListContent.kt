/*
 * Builds the sync screen's scrolling content by adding items to a lazy list in a fixed order:
 * header, server settings, folder settings, theme choice, recent logs, and a bottom spacer.
 * Because it implements a function from LazyListScope to Unit, an instance can be passed wherever
 * a lazy list content lambda is expected. The mutable states are passed unchanged to the settings
 * and folders cards, so edits made in those cards reach whoever owns the states. Both cards share
 * savedConfig, viewModel and requireCharging.
 */
package fr.brariro.synczen.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import launcher.FolderPicker
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType
import fr.brariro.synczen.data.SyncLogEntry
import fr.brariro.synczen.ui.theme.SyncThemeMode

/**
 * Holds no state of its own; every constructor value is only forwarded to child composables when
 * invoke runs.
 */
internal class SyncScreenLazyListContent(
    private val viewModel: SyncViewModel,
    private val serverType: MutableState<ServerType>,
    private val address: MutableState<String>,
    private val hasEditedFields: MutableState<Boolean>,
    private val wifiSsid: MutableState<String>,
    private val conflictStrategy: MutableState<ConflictResolutionStrategy>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val savedConfig: State<NasConfig?>,
    private val requireCharging: MutableState<Boolean>,
    private val saveResult: State<String>,
    private val testResult: State<String?>,
    private val context: Context,
    private val folderPicker: FolderPicker,
    private val themeMode: SyncThemeMode,
    private val onThemeChanged: (SyncThemeMode) -> Unit,
    private val recentLogs: State<List<SyncLogEntry>>,
) : Function1<LazyListScope, Unit> {
    /**
     * Each call appends items to the given scope, and the order of the calls below is the order
     * shown on screen.
     */
    override fun invoke(scope: LazyListScope) {
        scope.item {
            SyncHeader(viewModel)
        }

        scope.item {
            ServerSectionTitle()
        }

        scope.item {
            SyncScreenSettingsCard(
                serverType = serverType,
                address = address,
                hasEditedFields = hasEditedFields,
                wifiSsid = wifiSsid,
                conflictStrategy = conflictStrategy,
                username = username,
                password = password,
                viewModel = viewModel,
                savedConfig = savedConfig,
                requireCharging = requireCharging,
                saveResult = saveResult,
                testResult = testResult,
            )
        }

        scope.item {
            FolderSectionTitle()
        }

        scope.item {
            SyncScreenFoldersCard(
                savedConfig = savedConfig,
                context = context,
                viewModel = viewModel,
                folderPicker = folderPicker,
                requireCharging = requireCharging,
            )
        }

        scope.item {
            ThemeSectionTitle()
        }

        // Each of the three choices gets weight 1f, so they split the row width equally after the
        // two 8dp gaps. All three share the same selected mode and callback, and themeMode is a
        // val, so this instance always highlights the mode it was built with.
        scope.item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ThemeChoice(
                    label = "Clair",
                    icon = "☀",
                    mode = SyncThemeMode.LIGHT,
                    selected = themeMode,
                    onSelected = onThemeChanged,
                    modifier = Modifier.weight(1f),
                )
                ThemeChoice(
                    label = "Sombre",
                    icon = "☾",
                    mode = SyncThemeMode.DARK,
                    selected = themeMode,
                    onSelected = onThemeChanged,
                    modifier = Modifier.weight(1f),
                )
                ThemeChoice(
                    label = "CyanogenMOD",
                    icon = "◈",
                    mode = SyncThemeMode.CYANOGEN,
                    selected = themeMode,
                    onSelected = onThemeChanged,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        scope.item {
            LogsSectionTitle()
        }

        // The logs are read once per invoke call, so that single read decides between the empty
        // message and the log rows: an empty list gives one message item, and three entries give
        // three LogRow items.
        val logs = recentLogs.value
        if (logs.isEmpty()) {
            scope.item {
                EmptyLogsMessage()
            }
        } else {
            // No key is given, so log rows are identified by their position in the list.
            scope.items(logs) { entry -> LogRow(entry) }
        }

        // Added after the logs in both branches, so the spacer is always the last item.
        scope.item {
            BottomSpacer()
        }
    }
}
