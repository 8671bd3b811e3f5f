/*
 * Saves the settings as they stand when the handler runs. On each call it passes all eight state
 * holders to currentConfig and sends the resulting NasConfig to the view model's saveConfig. The
 * handler keeps the holders themselves rather than copies of their values, so later field edits
 * are seen without recreating it.
 */
package fr.brariro.synczen.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType

/** Save the currently built config. */
private class SyncScreenSaveConfig(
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
        // The handler sends only the built config onward. What saving does with it is left to the
        // view model.
        viewModel.saveConfig(current)
    }
}
