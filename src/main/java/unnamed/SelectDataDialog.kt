package unnamed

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
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun SelectDataDialog(appModel: ForeignPropertyViewModel, onDismiss: () -> Unit) {
    val files = remember {
        // The list is copied once when the dialog first composes. Edits made here stay local until
        // confirm, and later changes in the view model do not show up.
        appModel.getFilePairs().value.toMutableStateList()
    }

    AppDialog.showDialog(
        title = "Select Accounts Data Files",
        targetWidth = 800.dp,
        targetHeight = 700.dp,
        onDismiss = onDismiss,
        actionContent = { actionRow(onDismiss, appModel, files) },
        content = { dialogContent(appModel, files) }
    )
}

@Composable
private fun dialogContent(appModel: ForeignPropertyViewModel, files: SnapshotStateList<FileItem>) {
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
            fileListContent(files)
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Remembering the lambda gives the button the same onClick across recompositions unless
        // the scope or model changes.
        val onImport = remember(scope, appModel) { { launchImport(scope, appModel, files) } }
        Button(
            onClick = onImport,
            modifier = Modifier.width(280.dp).height(56.dp),
            shape = RoundedCornerShape(28.dp),
            content = SelectDataDialogComposables.instance.getBrowseTextLambda()
        )
    }
}

@Composable
private fun actionRow(onDismiss: () -> Unit, appModel: ForeignPropertyViewModel, files: SnapshotStateList<FileItem>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppDialog.dialogButton(
            text = stringResource(StringKeys.cancel(Res.StringIds.importDialog)),
            onClick = onDismiss
        )
        Spacer(modifier = Modifier.width(24.dp))
        val confirmText = stringResource(StringKeys.confirm(Res.StringIds.importDialog))
        // The files list is not a key because it is the same remembered instance for as long as
        // the dialog stays composed.
        val onConfirm = remember(appModel, onDismiss) { { importSelected(appModel, files, onDismiss) } }
        AppDialog.dialogButton(
            text = confirmText,
            onClick = onConfirm
        )
    }
}

@Composable
private fun fileListContent(files: SnapshotStateList<FileItem>) {
    // An empty list shows a hint instead of the list, but confirm is still enabled and passes an
    // empty list.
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
    files: SnapshotStateList<FileItem>,
    onDismiss: () -> Unit
) {
    // The live state list is copied so preferences receive a fixed snapshot and not state that
    // keeps changing.
    val pairs = files.toList()
    appModel.getPreferences().importFiles(pairs)
    // The dialog closes only after importFiles returns.
    onDismiss()
}


private fun launchImport(
    scope: CoroutineScope,
    appModel: ForeignPropertyViewModel,
    files: SnapshotStateList<FileItem>
) {
    scope.launch {
        // While any badge is pending, the button opens the alerts instead of importing. The empty
        // dismiss callback leaves this dialog open after an import from here.
        if (appModel.badgeCount.value > 0) appModel.viewAlerts()
        else importSelected(appModel, files) {}
    }
}

private fun fileList(files: SnapshotStateList<FileItem>, scope: LazyListScope) {
    scope.items(
        items = files
    ) {
        // FileItemContent returns a composable, which is invoked here for each row.
        FileItemContent(files, it)()
    }
}
