/*
 * Shows the saved source folders as a card: each folder gets a readable name and a remove button,
 * and below them are an add button and a charging-only checkbox. The folder list is read from the
 * caller's savedConfig state. Removal goes through viewModel.removeSourceFolder and adding goes
 * through folderPicker.launch. The caller owns the charging flag, and this card only flips it.
 */
package fr.brariro.synczen.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import launcher.FolderPicker
import fr.brariro.synczen.data.NasConfig

@Composable
internal fun LazyItemScope.SyncScreenFoldersCard(
    savedConfig: State<NasConfig?>,
    context: Context,
    viewModel: SyncViewModel,
    folderPicker: FolderPicker,
    requireCharging: MutableState<Boolean>,
) {
    Card(shape = RoundedCornerShape(20.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null config or a null list becomes an empty list here, so the placeholder text
            // below is shown in both cases.
            val folders = savedConfig.value?.sourceFolderUriList().orEmpty()
            if (folders.isEmpty()) {
                // The 0.65 alpha dims the placeholder against normal text.
                Text("Aucun dossier sélectionné", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
            }
            // Each entry is a stored URI string, and that exact string is handed to
            // removeSourceFolder, so removal matches on the stored text.
            folders.forEach { uri ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("▣", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
                    val folderUri = Uri.parse(uri)
                    // Use the tree root's id unless the URI also points at a specific document
                    var documentId = DocumentsContract.getTreeDocumentId(folderUri)
                    if (DocumentsContract.isDocumentUri(context, folderUri)) {
                        documentId = DocumentsContract.getDocumentId(folderUri)
                    }
                    // Combines the tree URI with the chosen document id into a document URI that
                    // DocumentFile can query for the folder's display name.
                    val documentUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, documentId)
                    // If no DocumentFile or no name comes back, the raw URI string is shown
                    // instead, so the row is never blank.
                    val name = DocumentFile.fromTreeUri(context, documentUri)?.name ?: uri
                    // weight(1f) gives the name all remaining row width, which keeps the remove
                    // button at the row's end.
                    Text(name, modifier = Modifier.weight(1f).padding(start = 10.dp))
                    IconButton(onClick = { viewModel.removeSourceFolder(uri) }) { RemoveFolderIcon() }
                }
            }
            OutlinedButton(onClick = { folderPicker.launch() }, modifier = Modifier.fillMaxWidth()) { AddFolderButtonLabel() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The toggle writes straight into the caller's state; nothing here saves it.
                Checkbox(checked = requireCharging.value, onCheckedChange = { requireCharging.value = it })
                Text("Synchroniser uniquement pendant la charge")
            }
        }
    }
}
