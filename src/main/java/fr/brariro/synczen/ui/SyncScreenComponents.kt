/*
 * Small composables and helpers that the sync screen puts together: a card for each settings
 * section, text fields, section titles, the header with its sync button, and the dropdown menus
 * for server type and conflict strategy. Each label map feeds both the anchor that shows the
 * current choice and the menu items, listed in map order. currentConfig() turns the form's states
 * into a NasConfig; with no saved configuration the folders are "" and the last sync time is 0.
 */
package fr.brariro.synczen.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import fr.brariro.synczen.R
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType

/**
 * Lookups use getValue, which throws for a key with no label, so every ServerType needs an entry
 * here; SMB and WEBDAV are the two that NasRepository's exhaustive when handles.
 */
internal val serverTypeLabels = mapOf(ServerType.SMB to "SMB", ServerType.WEBDAV to "WebDAV")

/**
 * mapOf keeps insertion order, so the menu lists Passer, Écraser and Renommer in that order; a
 * strategy missing from this map makes getValue throw whenever it is the current value.
 */
internal val conflictStrategyLabels = mapOf(
    ConflictResolutionStrategy.SKIP to "Passer",
    ConflictResolutionStrategy.OVERWRITE to "Écraser",
    ConflictResolutionStrategy.RENAME to "Renommer",
)

/**
 * A titled card that groups the controls of one setting.
 */
@Composable
internal fun SettingsSection(
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Fills the width with 16 dp of inner padding, and the column puts 10 dp between the title,
    // the optional subtitle and the content.
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ListSectionTitle(title)
            subtitle?.let {
                // Drawn in the surface text colour at 62% opacity, so it reads as secondary to the
                // title.
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
            }
            content()
        }
    }
}

@Composable
internal fun SyncLogoMark() {
    // With a null contentDescription, accessibility services skip the logo as decorative.
    Image(painterResource(R.drawable.synczen_server_hero), contentDescription = null, modifier = Modifier.size(44.dp))
}

/**
 * A one-line text field; a secret one shows dots instead of its text.
 */
@Composable
internal fun NasField(
    label: String,
    value: String,
    placeholder: String,
    isSecret: Boolean = false,
    onValueChange: (String) -> Unit
) {
    // The value is passed back unchanged; the password transformation only changes what is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        visualTransformation = if (isSecret) PasswordVisualTransformation() else VisualTransformation.None
    )
}

/**
 * The candidate configuration from the form's states; folders and the last sync time come from
 * the saved configuration.
 */
internal fun currentConfig(
    serverType: State<ServerType>,
    address: State<String>,
    username: State<String>,
    password: State<String>,
    savedConfig: State<NasConfig?>,
    wifiSsid: State<String>,
    requireCharging: State<Boolean>,
    conflictStrategy: State<ConflictResolutionStrategy>,
) = NasConfig(
    serverType = serverType.value,
    address = address.value,
    username = username.value,
    password = password.value,
    sourceFolderUris = savedConfig.value?.sourceFolderUris ?: "",
    wifiSsid = wifiSsid.value.ifBlank { null },
    requireCharging = requireCharging.value,
    conflictResolutionStrategy = conflictStrategy.value,
    lastSyncTimestamp = savedConfig.value?.lastSyncTimestamp ?: 0L
)

@Composable
internal fun SyncHeader(viewModel: SyncViewModel) {
    // Items sit 12 dp apart and are centred vertically.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SyncLogoMark()
        // weight(1f) gives the title all the leftover width, which pushes the button to the far
        // end.
        Text("SyncZen", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Each tap calls forceSyncNow() with no arguments, so the form's unsaved edits are not
        // passed along.
        Button(onClick = { viewModel.forceSyncNow() }) { Text("Lancer une synchro") }
    }
}

@Composable
private fun ListSectionTitle(text: String) {
    // Used by SettingsSection and by every section title below, so all titles share one style.
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ServerSectionTitle() = ListSectionTitle("Connexion au NAS")

@Composable
internal fun FolderSectionTitle() = ListSectionTitle("Dossiers à sauvegarder")

@Composable
internal fun ThemeSectionTitle() = ListSectionTitle("Thème")

@Composable
internal fun LogsSectionTitle() = ListSectionTitle("Dernière sauvegarde")

@Composable
internal fun EmptyLogsMessage() {
    // Drawn at 60% opacity of the surface text colour.
    Text("Aucun log disponible.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
}

@Composable
internal fun BottomSpacer() {
    Spacer(modifier = Modifier.height(24.dp))
}

@Composable
internal fun RemoveFolderIcon() {
    // This description is what screen readers announce for the delete icon.
    Icon(Icons.Default.Delete, contentDescription = "Retirer le dossier")
}

@Composable
internal fun AddFolderButtonLabel() {
    Text("+ Ajouter un dossier")
}

/**
 * Anchor and items of the server type menu; the box that holds them opens and closes it.
 */
@Composable
internal fun ExposedDropdownMenuBoxScope.ServerTypeMenuItems(
    serverType: MutableState<ServerType>,
    expanded: Boolean
) {
    // Shows the label of the current value; unlike the conflict menu, picking a server type does
    // not set hasEditedFields.
    MenuAnchor("Type de serveur", serverTypeLabels.getValue(serverType.value))
    // The dismiss callback is empty: expanded belongs to the caller, and this function never
    // changes it.
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = {}) {
        // Each item writes its type into serverType, and the anchor's label follows on the next
        // recomposition.
        serverTypeLabels.forEach { (type, label) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { serverType.value = type })
        }
    }
}

@Composable
internal fun ExposedDropdownMenuBoxScope.ConflictStrategyMenuItems(
    conflictStrategy: MutableState<ConflictResolutionStrategy>,
    expanded: Boolean,
    hasEditedFields: MutableState<Boolean>
) {
    MenuAnchor("En cas de conflit", conflictStrategyLabels.getValue(conflictStrategy.value))
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = {}) {
        // Each pick stores the strategy and sets hasEditedFields to true, even when the same
        // strategy is picked again.
        conflictStrategyLabels.forEach { (strategy, label) ->
            DropdownMenuItem(text = { Text(label) }, onClick = {
                conflictStrategy.value = strategy
                hasEditedFields.value = true
            })
        }
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.MenuAnchor(label: String, value: String) {
    // Read-only with an empty onValueChange, so the field only shows the current label; the
    // PrimaryNotEditable anchor type makes a tap open the menu instead of a keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        label = { Text(label) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
}
