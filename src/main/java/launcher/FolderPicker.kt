package launcher

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

/**
 * Opens the system folder picker at its default place; the chosen tree reaches the launcher's
 * callback.
 */
class FolderPicker(private val launcher: ActivityResultLauncher<Uri?>) {
    fun launch() = launcher.launch(null)
}
