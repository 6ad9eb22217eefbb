package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

// onShowFPHeaderResults is accepted but not used by this composable.
@Composable
public fun showMenuButtons(
  activeAccount: ActiveAccount?,
  onShowItsaStatus: ()->Unit,
  onResetHMRCAuthority: ()->Unit,
  onShowFPHeaderResults: ()->Unit,
  onAboutClick: (()->Unit)? = ::emptyAction,
  onLogout: ()->Unit
) {
  // Remembered so the open flag survives recomposition; the menu starts closed.
  var expanded: MutableState<Boolean> = remember { mutableStateOf(false) }
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    IconButton(onClick = { enableFlag(expanded) }) { Text("\u2630") }
    // Dismissing clears the flag, so the menu stays closed until the button sets it again.
    DropdownMenu(expanded = getFlag(expanded), onDismissRequest = { disableFlag(expanded) }) {
      // The items get the same flag, so they share the state this button controls.
      this.renderMenuButtons(activeAccount, onShowItsaStatus, onResetHMRCAuthority,
          onAboutClick, onLogout, expanded)
    }
  }
}

@Composable
public fun showPasswordFileDialog(
  fileName: String,
  onSave: (String)->Unit,
  onDismiss: ()->Unit
) {
  // Starts empty on each entry into composition, so a reopened dialog has no prior text.
  var state: MutableState<String> = remember { mutableStateOf("") }
  AlertDialog(onDismissRequest = onDismiss, title = { Text("Password file") }, text = {
        PasswordFileForm(fileName, state)
      }, confirmButton = { invokeWithText(onSave, state) }, dismissButton = { CancelButton(onDismiss) })
}
