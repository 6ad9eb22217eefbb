/*
 * Shows a dialog for choosing the accounts data files to import. A working copy of the model's
 * file pairs is taken once into a snapshot state list, and the content area, each row and the
 * confirm button all share it. Rows reorder or remove entries in that list, which redraws the
 * view. The browse button adds picks from the platform file dialog and imports the list at once.
 * Confirm imports the list through the preferences and then dismisses, while cancel only
 * dismisses.
 */
package unnamed

import java.awt.FileDialog
import java.awt.Frame
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.style.TextOverflow
import uk.co.norviria.pcitsabridge.data.FilePair
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

@Composable
fun SelectDataDialog(appModel: ForeignPropertyViewModel, onDismiss: () -> Unit) {
    // remember has no keys, so the copy is made on first composition only, and later changes to
    // the model's pairs do not refresh it while the dialog stays shown.
    val files = remember {
        appModel.getFilePairs().value.toMutableStateList()
    }

    // The actions and the content receive the same list instance, so confirm imports exactly the
    // order and entries the content shows.
    AppDialog.showDialog(
        title = "Select Accounts Data Files",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        actions = { actionRow(onDismiss, appModel, files) },
        content = { dialogContent(appModel, files) }
    )
}

@Composable
private fun dialogContent(appModel: ForeignPropertyViewModel, files: SnapshotStateList<FilePair>) {
    // Coroutines started from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Accounts Data Files",
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // Selected file list
        Surface(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            tonalElevation = 2.dp
        ) {
            // The Surface's weight(1f) lets the list take the height left over, so the browse
            // button stays below it.
            fileListContent(files)
        }

        Spacer(modifier = Modifier.height(24.dp))

        // The click lambda is remembered so recomposition does not hand the button a new one each
        // time.
        val onImport = remember(scope, appModel) { { launchImport(scope, appModel, files) } }
        Button(
            onClick = onImport,
            modifier = Modifier.width(280.dp).height(56.dp),
            shape = RoundedCornerShape(28.dp),
            content = SelectDataDialogComposables.browseTextLambda
        )
    }
}

@Composable
private fun actionRow(onDismiss: () -> Unit, appModel: ForeignPropertyViewModel, files: SnapshotStateList<FilePair>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel imports nothing, and edits to the list are lost with this composition's
        // remembered state.
        AppDialog.dialogButton(
            text = stringResource(StringKeys.cancel(Res.StringIds.importDialog)),
            onClick = onDismiss
        )
        Spacer(modifier = Modifier.width(24.dp))
        val confirmText = stringResource(StringKeys.confirm(Res.StringIds.importDialog))
        // Confirm imports whatever the list holds, even when it is empty, and dismisses only after
        // the import call returns.
        val onConfirm = remember(appModel, onDismiss) { { importSelected(appModel, files, onDismiss) } }
        AppDialog.dialogButton(
            text = confirmText,
            onClick = onConfirm
        )
    }
}

@Composable
private fun fileListContent(files: SnapshotStateList<FilePair>) {
    // With no entries the user sees a hint in place of an empty scrolling list.
    if (files.isEmpty()) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = "You need to add at least one Excel or CSV file",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            fileList(files, this)
        }
    }
}

private fun importSelected(
    appModel: ForeignPropertyViewModel,
    files: SnapshotStateList<FilePair>,
    onDismiss: () -> Unit
) {
    // toList passes a new plain list, so later edits in the dialog do not change what the
    // preferences received.
    val pairs = files.toList()
    appModel.getPreferences().importFiles(pairs)
    onDismiss()
}


private fun launchImport(
    scope: CoroutineScope,
    appModel: ForeignPropertyViewModel,
    files: SnapshotStateList<FilePair>
) {
    // For example, with badgeCount 2 the alerts open and no file dialog is shown. With 0, if the
    // user picks only a file already listed, chosen is empty, chooseFiles returns false and
    // nothing is imported.
    scope.launch {
        // While any badge is pending, the button opens the alerts instead of importing. The chosen
        // files are added to the list and imported; the empty dismiss callback leaves this dialog
        // open after an import from here. The file dialog is modal: it waits off the event thread,
        // where its nested event loop would run inside this coroutine.
        if (appModel.badgeCount.value > 0) appModel.viewAlerts()
        else if (withContext(Dispatchers.IO) { chooseFiles(files) }) importSelected(appModel, files) {}
    }
}

private fun fileList(files: SnapshotStateList<FilePair>, scope: LazyListScope) {
    scope.items(
        items = files
    ) {
        // FileItemContent returns a composable lambda, which the trailing () invokes inside the
        // item scope.
        FileItemContent(files, it)()
    }
}

/**
 * Asks for spreadsheets (Excel or CSV) in the platform's file dialog and adds those not yet in the
 * list; false when none was chosen.
 */
private fun chooseFiles(files: SnapshotStateList<FilePair>): Boolean {
    // The null owner gives the dialog no parent window. isVisible is set last so that multiple
    // mode and the filter are in place before the dialog shows and blocks.
    val dialog = FileDialog(null as Frame?, "Select Accounts Data Files", FileDialog.LOAD).apply {
        isMultipleMode = true
        // Only the text after the last dot is compared, ignoring case, so "Report.XLSX" matches as
        // "xlsx".
        setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in listOf("xlsx", "xls", "xlsm", "csv", "tsv") }
        isVisible = true
    }
    // After a cancel, files is empty, so nothing is added and false is returned. Paths already
    // present as a fileName are dropped.
    val chosen = dialog.files.map { it.absolutePath }.filter { path -> files.none { it.fileName == path } }
    files.addAll(chosen.map { FilePair(it) })
    return chosen.isNotEmpty()
}

/** One file of the list: its name, and buttons that move it up or down or take it out. */
private fun FileItemContent(files: SnapshotStateList<FilePair>, item: FilePair): @Composable () -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(item.fileName, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        // For [a, b, c] and item b, index is 1. Up gives removeAt(1), then add(0, b), giving [b,
        // a, c]. Down gives add(2, b), giving [a, c, b].
        val index = files.indexOf(item)
        IconButton(onClick = { files.add(index - 1, files.removeAt(index)) }, enabled = index > 0, content = SelectDataDialogComposables.moveUpIconLambda)
        IconButton(onClick = { files.add(index + 1, files.removeAt(index)) }, enabled = index < files.lastIndex, content = SelectDataDialogComposables.moveDownIconLambda)
        // remove takes out the first element equal to item.
        IconButton(onClick = { files.remove(item) }, content = SelectDataDialogComposables.removeIconLambda)
    }
}
