/*
 * Sends the settings as they stand to the view model's testConnection. It passes the same eight
 * state holders in the same order as the save handler. A test and a save made with no edits in
 * between therefore build their configs from the same inputs. The handler keeps the holders rather
 * than their values, so each call picks up the latest edits.
 */
package fr.brariro.synczen.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType

/** Test the currently built config against the server. */
private class SyncScreenTestConnection(
    private val viewModel: SyncViewModel,
    private val serverTypeState: MutableState<ServerType>,
    private val addressState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val savedConfigState: State<NasConfig>,
    private val wifiSsidState: MutableState<String>,
    private val requireChargingState: MutableState<Boolean>,
    private val conflictStrategyState: MutableState<ConflictResolutionStrategy>
) : Function0<Unit> {
    override fun invoke() {
        // Build the config from the current field states at click time.
        val current = currentConfig(serverTypeState, addressState, usernameState, passwordState, savedConfigState, wifiSsidState, requireChargingState, conflictStrategyState)
        // The config is built again on each call, so testing uses the current field values even if
        // they were never saved.
        viewModel.testConnection(current)
    }
}
