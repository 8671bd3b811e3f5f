/*
 * Renders the sync settings screen in Compose, reading four state flows from the view model and
 * keeping the editable form in local remembered state. The form fields start from the saved config
 * and are refilled each time a new config arrives, until hasEditedFields is set by a text field,
 * the server type buttons or the save button. After that, the local values win. currentConfig()
 * merges the form with the folder list and last sync time, which stay in the saved config. Adding
 * and removing folders, testing the connection, saving and syncing are all handed to the view
 * model, whose in-progress and result strings drive the spinners and messages. ThemeChoice, LogRow
 * and SectionTitle are small helpers for the theme buttons, each log line and the header.
 */
package fr.brariro.synczen.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType
import fr.brariro.synczen.data.SyncLogEntry
import fr.brariro.synczen.data.SyncStatus
import fr.brariro.synczen.ui.theme.SyncThemeMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The theme is hoisted to the caller through themeMode and onThemeChanged, while all sync data
 * comes from viewModel; the screen itself owns only the form state.
 */
@Composable
fun SyncScreen(
    viewModel: SyncViewModel,
    themeMode: SyncThemeMode,
    onThemeChanged: (SyncThemeMode) -> Unit
) {
    // The context is needed inside the folder picker callback to reach the content resolver for
    // the permission call.
    val context = LocalContext.current
    // Each collectAsState recomposes the screen when its flow emits; savedConfig, testResult and
    // saveResult are nullable and are read with ?. below.
    val savedConfig by viewModel.config.collectAsState()
    val logs by viewModel.recentLogs.collectAsState()
    val testResult by viewModel.testResult.collectAsState()
    val saveResult by viewModel.saveResult.collectAsState()

    // ── Formulaire ────────────────────────────────────────────────────────
    // On initialise les champs depuis la config une seule fois (null si pas encore chargé)
    var serverType by remember { mutableStateOf(savedConfig?.serverType ?: ServerType.SMB) }
    // These remember blocks have no key, so they capture savedConfig only on the first
    // composition; if it is still null they start as defaults and the LaunchedEffect below fills
    // them in later.
    var address    by remember { mutableStateOf(savedConfig?.address ?: "") }
    var username   by remember { mutableStateOf(savedConfig?.username ?: "") }
    var password   by remember { mutableStateOf(savedConfig?.password ?: "") }
    // A null SSID in the config shows as an empty field; currentConfig converts it back with
    // ifBlank.
    var wifiSsid          by remember { mutableStateOf(savedConfig?.wifiSsid ?: "") }
    var requireCharging   by remember { mutableStateOf(savedConfig?.requireCharging ?: false) }
    var conflictStrategy  by remember { mutableStateOf(savedConfig?.conflictResolutionStrategy ?: ConflictResolutionStrategy.SKIP) }
    // Drapeau : on a déjà rempli les champs manuellement (évite d'écraser la saisie
    // quand la config arrive tardivement après l'affichage du formulaire)
    var hasEditedFields by remember { mutableStateOf(false) }

    // Remplir les champs dès que la config est chargée, tant que rien n'a été modifié
    LaunchedEffect(savedConfig) {
        // The effect restarts whenever savedConfig changes to a value that is not equal to the
        // previous one; a null config leaves the fields untouched.
        savedConfig?.let { saved ->
            if (!hasEditedFields) {
                // Each assignment writes remembered state, so the screen recomposes with the
                // loaded values.
                serverType = saved.serverType
                address    = saved.address
                username   = saved.username
                password   = saved.password
                wifiSsid          = saved.wifiSsid ?: ""
                requireCharging   = saved.requireCharging
                conflictStrategy  = saved.conflictResolutionStrategy
            }
        }
    }

    // Construit un NasConfig à partir des champs du formulaire
    fun currentConfig() = NasConfig(
        serverType               = serverType,
        address                  = address,
        username                 = username,
        password                 = password,
        sourceFolderUris         = savedConfig?.sourceFolderUris ?: "",
        wifiSsid                 = wifiSsid.ifBlank { null },
        requireCharging          = requireCharging,
        conflictResolutionStrategy = conflictStrategy,
        lastSyncTimestamp        = savedConfig?.lastSyncTimestamp ?: 0L
    )

    // ── Sélecteur de dossier ──────────────────────────────────────────────
    // Sélecteur système d'arborescence de documents
    val folderPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
            // On demande à Android de retenir la permission d'accès après redémarrage
            uri?.let {
                // Only read access is made persistent; without this call the access granted by the
                // picker would not survive a restart.
                context.contentResolver.takePersistableUriPermission(
                    it, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // The folder goes to the view model rather than into form state. The list shown
                // below is read from savedConfig, so it changes only once the config flow reflects
                // the addition. A cancelled picker passes null and nothing happens.
                viewModel.addSourceFolder(it.toString())
            }
        }

    // The top bar is an elevated card holding the logo and title; innerPadding from the Scaffold
    // keeps the list from sliding under it.
    Scaffold(
        topBar = {
            // ── Header ────────────────────────────────────────────────────
            ElevatedCard(
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    SyncLogoMark()
                    SectionTitle("SyncZen", "Sauvegarde locale, en douceur.")
                }
            }
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // ── Thème ──────────────────────────────────────────────────────
            item {
                // The theme selection does not go through the view model: the current mode comes
                // in as themeMode and each choice goes out through onThemeChanged.
                SettingsSection(title = "Thème") {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The four choices share the row through weight(1f). The zero horizontal
                        // padding below leaves room for the icon and label in a quarter of the
                        // width.
                        listOf(
                            SyncThemeMode.LIGHT  to "Clair",
                            SyncThemeMode.DARK   to "Sombre",
                            SyncThemeMode.SYSTEM to "Système",
                            SyncThemeMode.CYANOGEN to "CyanogenMOD"
                        ).forEach { (mode, label) ->
                            ThemeChoice(
                                label    = label,
                                icon     = when (mode) {
                                    // This when is an expression with no else branch, so it must
                                    // stay exhaustive; a new SyncThemeMode value would need its
                                    // own icon here.
                                    SyncThemeMode.LIGHT  -> "☀"
                                    SyncThemeMode.DARK   -> "☾"
                                    SyncThemeMode.SYSTEM -> "A"
                                    SyncThemeMode.CYANOGEN -> "◈"
                                },
                                mode     = mode,
                                selected = themeMode,
                                onSelected = onThemeChanged,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }

            // ── Dossiers à sauvegarder ────────────────────────────────────
            item {
                // The folder list is remembered per savedConfig value, so it is rebuilt only when
                // the config changes, not on every recomposition.
                SettingsSection(title = "Dossiers à sauvegarder") {
                    // Liste textuelle des chemins URI déjà sélectionnés
                    val uriList = remember(savedConfig) {
                        // Folder URIs are stored as one string joined by "|"; a null config gives
                        // no entries.
                        savedConfig?.sourceFolderUriList() ?: emptyList()
                    }
                    // With no folders a dimmed hint is shown; the add button below appears in both
                    // cases.
                    if (uriList.isEmpty()) {
                        Text(
                            text = "Aucun dossier sélectionné.",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                        )
                    } else {
                        // On remplace l'URI brute par le nom lisible du dossier
                        // (dernier segment après le dernier ":"), ex: "SD Card/DCIM"
                        uriList.forEach { uri ->
                            val label = Uri.decode(uri).substringAfterLast(":").ifBlank { uri.takeLast(30) }
                            // Example label: a tree URI ending in "primary%3ADCIM%2FCamera"
                            // decodes to "...primary:DCIM/Camera" and shows as "DCIM/Camera". A
                            // URI that ends right after the last ":" leaves a blank remainder, so
                            // the last 30 characters of the raw URI are shown instead.
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text  = "• $label",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                    modifier = Modifier.weight(1f)
                                )
                                // Removal passes the raw stored URI string, not the decoded label.
                                IconButton(onClick = { viewModel.removeSourceFolder(uri) }) { RemoveFolderIcon() }
                            }
                        }
                    }
                    // Passing null to launch opens the tree picker without a suggested starting
                    // folder.
                    OutlinedButton(
                        onClick  = { folderPicker.launch(null) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        AddFolderButtonLabel()
                    }
                }
            }

            // ── Connexion au NAS ──────────────────────────────────────────
            item {
                // Each control in this section sets hasEditedFields before changing its value, so
                // a late config emission cannot overwrite what the user has typed.
                SettingsSection(title = "Connexion au NAS", subtitle = "Les informations restent enregistrées localement.") {
                    // Type de serveur
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The buttons share the row equally through weight(1f); the selected type
                        // is marked only by a container tinted with primary at 12% alpha.
                        serverTypeLabels.forEach { (type, label) ->
                            val selected = serverType == type
                            OutlinedButton(
                                onClick = { hasEditedFields = true; serverType = type },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                                     else MaterialTheme.colorScheme.surface
                                )
                            ) { Text(label) }
                        }
                    }

                    // The field shows the address state, and each change callback stores the new
                    // text there after setting the flag.
                    NasField("Adresse IP / nom d'hôte", address, "192.168.1.50") {
                        hasEditedFields = true; address = it
                    }
                    NasField("Utilisateur", username, "admin") {
                        hasEditedFields = true; username = it
                    }
                    // isSecret = true is passed only for the password field.
                    NasField("Mot de passe", password, "••••••••", isSecret = true) {
                        hasEditedFields = true; password = it
                    }
                }
            }

            // ── Wi-Fi domicile ────────────────────────────────────────────
            item {
                // The SSID is kept as typed; currentConfig turns a blank value such as "" or "   "
                // into null.
                SettingsSection(
                    title    = "Wi-Fi domicile",
                    subtitle = "La sauvegarde ne se lance que si vous êtes sur ce réseau.\n" +
                               "Le SSID est lu automatiquement : accordez la permission de localisation lors du premier test."
                ) {
                    NasField("Nom du réseau (SSID)", wifiSsid, "Maison", onValueChange = { hasEditedFields = true; wifiSsid = it })
                }
            }

            // ── Conditions de lancement automatique ──────────────────────
            item {
                SettingsSection(title = "Conditions de lancement automatique") {
                    // The text column takes the remaining width through weight(1f), which keeps
                    // the switch at the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Exiger la charge",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = "Ne sauvegarder que si le téléphone est branché.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                        }
                        // The switch changes only local state; the value reaches the view model
                        // through currentConfig when saving or testing.
                        Switch(
                            checked = requireCharging,
                            onCheckedChange = { requireCharging = it }
                        )
                    }
                }
            }

            // ── Stratégie en cas de conflit ──────────────────────────────
            item {
                SettingsSection(
                    title    = "Stratégie en cas de conflit",
                    subtitle = "Comportement si un fichier a été modifié des deux côtés depuis le dernier sync."
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Choosing a strategy only updates local state, and the chosen one gets
                        // the same 12% primary tint used for the server type buttons.
                        conflictStrategyLabels.forEach { (strategy, label) ->
                            val selected = conflictStrategy == strategy
                            OutlinedButton(
                                onClick  = { conflictStrategy = strategy },
                                modifier = Modifier.weight(1f),
                                colors   = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                                     else MaterialTheme.colorScheme.surface
                                )
                            ) {
                                // One line without wrapping keeps a long label from growing
                                // taller than the other two buttons, which share the row equally.
                                Text(
                                    text  = label,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    softWrap = false
                                )
                            }
                        }
                    }
                }
            }

            // ── Test de connexion ─────────────────────────────────────────
            item {
                SettingsSection(title = "Vérification") {
                    // testResult also serves as a status. While it equals TEST_IN_PROGRESS a
                    // spinner replaces the button, so no second test can be started from here
                    // until the value changes.
                    if (testResult == SyncViewModel.TEST_IN_PROGRESS) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text("Test en cours…")
                        }
                    } else {
                        // Any other non-null string is shown as the result. A string starting with
                        // "OK" gets the fixed success color and anything else the theme's error
                        // color. When testResult is null, only the button is shown.
                        val isOk = testResult?.startsWith("OK") == true
                        testResult?.let { Text(it, color = if (isOk) Color(0xFF1F8A63) else MaterialTheme.colorScheme.error) }
                        // The test is built from currentConfig(), so it checks the values on
                        // screen, including edits that were never saved.
                        OutlinedButton(onClick = { viewModel.testConnection(currentConfig()) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Tester la connexion")
                        }
                    }
                }
            }

            // ── Actions finales ───────────────────────────────────────────
            item {
                // Statut inline juste au-dessus des boutons : visible sans avoir à scroller
                when (saveResult) {
                    // saveResult is matched against the two constants first; any other non-null
                    // string is treated as an error message to display.
                    SyncViewModel.SAVE_IN_PROGRESS ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text("Enregistrement en cours…")
                        }
                    SyncViewModel.SAVE_SUCCESS ->
                        Text(
                            text  = "Enregistré avec succès !",
                            color = Color(0xFF1F8A63),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        )
                    // saveResult is a delegated property, so Kotlin cannot smart-cast it to
                    // non-null in the else branch. That is why the else branch still uses ?: ""
                    // even though null is handled here.
                    null -> {}
                    else ->
                        Text(
                            text  = saveResult ?: "",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        )
                }
                // Both buttons are disabled while a save is in progress. The sync button calls
                // forceSyncNow without the form, so unsaved edits are not passed with that call.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // currentConfig() is built at click time, so the save sends exactly what the
                    // fields hold at that moment.
                    OutlinedButton(
                        onClick = {
                            // On force le flag pour que le LaunchedEffect
                            // ne puisse plus écraser les champs pendant l'enregistrement
                            hasEditedFields = true
                            viewModel.saveConfig(currentConfig())
                        },
                        enabled  = saveResult != SyncViewModel.SAVE_IN_PROGRESS,
                        modifier = Modifier.weight(1f)
                    ) { Text("Enregistrer") }
                    Button(
                        onClick  = { viewModel.forceSyncNow() },
                        modifier = Modifier.weight(1f),
                        enabled  = saveResult != SyncViewModel.SAVE_IN_PROGRESS
                    ) { Text("Lancer une synchro") }
                }
            }

            // ── Dernière sauvegarde ───────────────────────────────────────
            item {
                SettingsSection(title = "Dernière sauvegarde") {
                    // Logs are shown in the order the flow gives them, with a fallback message
                    // when the list is empty.
                    if (logs.isEmpty()) {
                        EmptyLogsMessage()
                    } else {
                        // A divider goes only between entries: with three logs, dividers follow
                        // indices 0 and 1 but not 2.
                        logs.forEachIndexed { index, entry ->
                            LogRow(entry)
                            if (index != logs.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                        }
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────
// Composables utilitaires
// ─────────────────────────────────────────────────────────────────────────

@Composable
internal fun ThemeChoice(
    label: String,
    icon: String,
    mode: SyncThemeMode,
    selected: SyncThemeMode,
    onSelected: (SyncThemeMode) -> Unit,
    modifier: Modifier
) {
    // Selection is plain enum equality; only the matching button gets the tinted container and the
    // primary-colored icon.
    val isSelected = mode == selected
    OutlinedButton(
        onClick = { onSelected(mode) },
        modifier = modifier,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (isSelected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
            } else {
                MaterialTheme.colorScheme.surface
            }
        ),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 11.dp)
    ) {
        // The icon sits above the label, both centered. The label is limited to one line so that
        // every button keeps the same height.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = icon,
                style = MaterialTheme.typography.titleLarge,
                color = if (isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws one log entry as a tinted status badge followed by its time and message on a single row.
 */
@Composable
internal fun LogRow(entry: SyncLogEntry) {
    // The formatter is remembered, so it is created once per row rather than on every
    // recomposition. The pattern gives day/month and 24-hour time without the year, in the French
    // locale.
    val formatter = remember { SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE) }
    // The when is an expression with no else branch, so it must cover every SyncStatus. The chosen
    // color is used for the symbol and, at 14% alpha, for its rounded background.
    val (symbol, color) = when (entry.status) {
        SyncStatus.SUCCESS -> "✓" to MaterialTheme.colorScheme.primary
        SyncStatus.FAILURE -> "!" to MaterialTheme.colorScheme.error
        SyncStatus.RUNNING -> "…" to MaterialTheme.colorScheme.secondary
    }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Text(symbol, color = color, fontWeight = FontWeight.Bold)
        }
        // Date(long) reads entry.timestamp as milliseconds since the epoch; two spaces separate
        // the formatted time from the message.
        Text(
            text = "${formatter.format(Date(entry.timestamp))}  ${entry.message}",
            modifier = Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * This private helper is used by the header; the title is bold and the subtitle uses onSurface at
 * 62% alpha so it reads as secondary.
 */
@Composable
private fun SectionTitle(
    title: String,
    subtitle: String
) {
    Column {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
    }
}
