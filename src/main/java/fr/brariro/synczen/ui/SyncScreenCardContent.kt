/*
 * Renders a settings card for a NAS sync configuration: two dropdown menus, text fields for the
 * address, the Wi-Fi network and the credentials, and buttons that test or save the settings. The
 * field values live in MutableState objects passed into the constructor, so the caller owns them
 * and this class only reads and writes them. Every text edit also sets hasEditedFields to true,
 * and that flag is handed to the conflict-strategy menu items too. Both buttons build a config
 * with currentConfig from the same states plus savedConfig and pass it to the view model. The
 * saveResult and testResult states appear as colored messages at the bottom.
 */
package fr.brariro.synczen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType

/**
 * Takes state objects instead of creating them, so field values outlive this content's
 * recompositions and stay visible to the owner; savedConfig, saveResult and testResult are
 * read-only here because this class only displays them or passes them on.
 */
internal class SyncScreenCardContent(
    private val serverType: MutableState<ServerType>,
    private val address: MutableState<String>,
    private val hasEditedFields: MutableState<Boolean>,
    private val wifiSsid: MutableState<String>,
    private val conflictStrategy: MutableState<ConflictResolutionStrategy>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val viewModel: SyncViewModel,
    private val savedConfig: State<NasConfig?>,
    private val requireCharging: MutableState<Boolean>,
    private val saveResult: State<String?>,
    private val testResult: State<String?>,
) {

    /**
     * Declared as operator invoke so an instance can be called like a composable function; it lays
     * out its controls in its own Column with 16 dp padding and 10 dp between rows.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) { Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The open or closed state of the menu is local UI state kept with remember, unlike the
        // hoisted field values, so it is not shared with the owner.
        var serverMenuExpanded by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = serverMenuExpanded,
            onExpandedChange = { serverMenuExpanded = it }
        ) {
            // The items get the shared serverType state and the current expanded flag.
            ServerTypeMenuItems(
                serverType = serverType,
                expanded = serverMenuExpanded
            )
        }
        // Each edit writes the new text and marks the form as edited; nothing in this class resets
        // the flag afterwards.
        OutlinedTextField(
            value = address.value,
            onValueChange = {
                address.value = it
                hasEditedFields.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Adresse") },
            placeholder = { Text("ex. 192.168.1.100") }
        )

        OutlinedTextField(
            value = wifiSsid.value,
            onValueChange = {
                wifiSsid.value = it
                hasEditedFields.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Réseau Wi-Fi") },
            placeholder = { Text("SSID") }
        )
        // This flag is separate from serverMenuExpanded, so each dropdown opens and closes on its
        // own.
        var conflictMenuExpanded by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = conflictMenuExpanded,
            onExpandedChange = { conflictMenuExpanded = it }
        ) {
            ConflictStrategyMenuItems(
                conflictStrategy = conflictStrategy,
                expanded = conflictMenuExpanded,
                hasEditedFields = hasEditedFields
            )
        }
        // Username and password side by side
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both fields splits the row width equally between username and
            // password.
            OutlinedTextField(
                value = username.value,
                onValueChange = {
                    username.value = it
                    hasEditedFields.value = true
                },
                modifier = Modifier.weight(1f),
                label = { Text("Utilisateur") }
            )
            // PasswordVisualTransformation only masks what is displayed; password.value still
            // holds the plain text.
            OutlinedTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    hasEditedFields.value = true
                },
                modifier = Modifier.weight(1f),
                label = { Text("Mot de passe") },
                visualTransformation = PasswordVisualTransformation()
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // currentConfig runs at click time, so it reads the state values as they are at that
            // moment.
            OutlinedButton(
                onClick = {
                    viewModel.testConnection(currentConfig(
                        serverType,
                        address,
                        username,
                        password,
                        savedConfig,
                        wifiSsid,
                        requireCharging,
                        conflictStrategy
                    ))
                },
                modifier = Modifier.weight(1f)
            ) { Text("Tester") }
            // Takes the same argument list as the Tester button, so if nothing is edited in
            // between, the config saved matches the one just tested.
            Button(
                onClick = {
                    viewModel.saveConfig(currentConfig(
                        serverType,
                        address,
                        username,
                        password,
                        savedConfig,
                        wifiSsid,
                        requireCharging,
                        conflictStrategy
                    ))
                },
                modifier = Modifier.weight(1f)
            ) { Text("Enregistrer") }
        }
        // Nothing is drawn while saveResult is null; a message containing "obligatoire" uses the
        // error color, and any other message uses the primary color.
        saveResult.value?.let {
            Text(
                text = it,
                color = if (it.contains("obligatoire")) 
                    MaterialTheme.colorScheme.error 
                else 
                    MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Same rule with "Échec": contains is a case-sensitive substring match, so "échec" in
        // lowercase would show in the primary color.
        testResult.value?.let {
            Text(
                text = it,
                color = if (it.contains("Échec")) 
                    MaterialTheme.colorScheme.error 
                else 
                    MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
}
