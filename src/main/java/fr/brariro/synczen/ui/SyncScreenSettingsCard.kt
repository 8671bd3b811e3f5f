/*
 * Wraps the sync settings form in a rounded card and passes every piece of caller-held form state,
 * the view model, the saved config and the save and test result states to SyncScreenCardContent
 * unchanged.
 */
package fr.brariro.synczen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import fr.brariro.synczen.data.ConflictResolutionStrategy
import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType

@Composable
internal fun LazyItemScope.SyncScreenSettingsCard(
    serverType: MutableState<ServerType>,
    address: MutableState<String>,
    hasEditedFields: MutableState<Boolean>,
    wifiSsid: MutableState<String>,
    conflictStrategy: MutableState<ConflictResolutionStrategy>,
    username: MutableState<String>,
    password: MutableState<String>,
    viewModel: SyncViewModel,
    savedConfig: State<NasConfig?>,
    requireCharging: MutableState<Boolean>,
    saveResult: State<String?>,
    testResult: State<String?>,
) {
    // Uses the same 20 dp corner radius as the folders card.
    Card(shape = RoundedCornerShape(20.dp)) {
        // SyncScreenCardContent returns a value that is then invoked with this. Inside Card's
        // content lambda, this is the card's ColumnScope, so the form lays out within the card's
        // column.
        SyncScreenCardContent(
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
        )(this)
    }
}
