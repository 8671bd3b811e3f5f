/*
 * Stores each password edit in shared Compose state and marks the form as edited.
 */
package fr.brariro.synczen.ui

import androidx.compose.runtime.MutableState

/** Password change handler. */
private class SyncScreenPasswordChanged(
    private val passwordState: MutableState<String>,
    private val hasEditedFieldsState: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(password: String) {
        passwordState.value = password
        // This is set on every call, even when the new text matches the old one.
        hasEditedFieldsState.value = true
    }
}
