/*
 * Shows a dialog for reviewing, loading, deleting and submitting a business's annual allowances
 * and adjustments, and can render the same content to an image for printing. ProcessSEAAADialog
 * owns a remembered DisplayControl state and passes it to SEAAAContent, which draws a header, Load
 * and Delete controls and three data sections. When both an old and a new AdjustmentsState are
 * present, every section shows them side by side; otherwise it shows whichever one exists.
 * Printing renders SEAAAContent again through ProcessDialogContent with printMode forced on, so
 * the live dialog keeps its normal layout.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.ui.text.font.FontWeight

import java.awt.image.BufferedImage

import kotlinx.coroutines.launch

@Composable
fun ProcessSEAAADialog(
  seAAAProcessData: BusinessProcessData,
  isTestMode: Boolean,
  isAgent: Boolean,
  seAnnualAllowAndAdjust: AdjustmentsState?,
  newSEAnnualAllowAndAdjust: AdjustmentsState?,
  submissionProgress: SubmissionState,
  onPrint: (List<BufferedImage>) -> Unit,
  onLoad: () -> Unit,
  onDelete: () -> Unit,
  onSubmit: (AdjustmentsState) -> Unit,
  onDismiss: () -> Unit,
) {
  // Display control state shared by the dialog content and its printed version
  val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
  
  // Valid only when both the old and the new values are present
  getDisplayControl(displayControl).copy(
    comparisonMode = seAnnualAllowAndAdjust != null && newSEAnnualAllowAndAdjust != null
  ).let { setDisplayControl(displayControl, it) }
  
  // A non-null new state is what counts as having changes; it drives both the submit button and
  // whether ResultSection is shown.
  val hasChanges = newSEAnnualAllowAndAdjust != null
  val isPendingOrWaiting = submissionProgress is SubmissionState.Pending ||
    submissionProgress is SubmissionState.UserWait
  val scope = rememberCoroutineScope()
  val scrollState = rememberScrollState()
  val title = "Process Annual Allowances and Adjustments"
  // The warning text depends only on the agent and test-mode flags.
  val warningText = HmrcValidation.submitWarningText(isAgent, isTestMode)
  // Submitting needs both a pending or waiting submission and a new state; for example, a Pending
  // submission with no new state leaves the button disabled.
  val canSubmit = isPendingOrWaiting && hasChanges
  AppDialog.showDialog(
    title = title,
    width = 1200.dp,
    height = 1000.dp,
    onDismiss = onDismiss,
    actions = ActionButton(
      warningText = warningText,
      enabled = canSubmit,
      onPrint = {
        printProcessContent(
          onPrint, seAAAProcessData, seAnnualAllowAndAdjust, newSEAnnualAllowAndAdjust, submissionProgress,
          hasChanges, scrollState, onLoad, onDelete, displayControl
        )
      },
      onSubmit = {
        scope.launch { scrollState.animateScrollTo(Int.MAX_VALUE) }
        if (newSEAnnualAllowAndAdjust != null) onSubmit(newSEAnnualAllowAndAdjust)
      },
      onBack = onDismiss
    ),
    content = {
      val currentDisplayControl = getDisplayControl(displayControl)
      SEAAAContent(
        seAAAProcessData = seAAAProcessData,
        seAnnualAllowAndAdjust = seAnnualAllowAndAdjust,
        newSEAnnualAllowAndAdjust = newSEAnnualAllowAndAdjust,
        submissionProgress = submissionProgress,
        hasChanges = hasChanges,
        scrollState = scrollState,
        displayControl = currentDisplayControl,
        onDisplayControlChange = { updated -> updateDisplayControl(displayControl, updated) },
        onLoad = onLoad,
        onDelete = onDelete
      )
    }
  )
}

@Composable
fun SEAAAContent(
  seAAAProcessData: BusinessProcessData,
  seAnnualAllowAndAdjust: AdjustmentsState?,
  newSEAnnualAllowAndAdjust: AdjustmentsState?,
  submissionProgress: SubmissionState,
  hasChanges: Boolean,
  scrollState: ScrollState,
  displayControl: DisplayControl,
  onDisplayControlChange: (DisplayControl) -> Unit,
  onLoad: () -> Unit,
  onDelete: () -> Unit
) {
  // This uses the same Pending or UserWait test as the dialog, and it is recomputed here because
  // only the progress value is passed in.
  val isPendingOrWaiting = submissionProgress is SubmissionState.Pending ||
    submissionProgress is SubmissionState.UserWait
  // Whether the load button is enabled; cleared once it has been used
  val loadEnabled = remember { mutableStateOf(isPendingOrWaiting) }
  val taxYear = seAAAProcessData.taxYear
  Column(
    modifier = Modifier.fillMaxSize().padding(16.dp).then(
      if (displayControl.printMode) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier
    )
  ) {
    Text(
      text = seAAAProcessData.businessSummary.tradingName + " Annual Allowances and Adjustments",
      style = MaterialTheme.typography.titleLarge,
      fontWeight = FontWeight.SemiBold,
      color = MaterialTheme.colorScheme.primary
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(
        modifier = Modifier.padding(16.dp).widthIn(max = 300.dp)
      ) {
        // The first four characters of the tax year give its starting year; for example, "2023-24"
        // gives 2023 and a due date of "31st Jan 2025". If they are not a number, -2 is used,
        // which gives "31st Jan 0".
        val yearOfTaxYear = taxYear.take(4).toIntOrNull()?:-2
        labelledValue("Tax Year", taxYear)
        labelledValue("Due by", "31st Jan ${yearOfTaxYear + 2}")
        labelledValue("Status", if (seAnnualAllowAndAdjust == null) "Undeclared" else "Declared")
      }
      // Load and Delete exist only for an already declared state and are left out of the printed
      // image.
      if (seAnnualAllowAndAdjust != null && !displayControl.printMode) {
        Spacer(Modifier.width(48.dp))
        Button(
          onClick = { disableThenRun(onLoad, loadEnabled) },
          enabled = isLoadEnabled(loadEnabled)
        ) {
          Text("Load")
        }
        // Delete is offered only when no new state has been loaded.
        if (newSEAnnualAllowAndAdjust == null) {
          // This is remembered inside the branch, so the confirmation resets to hidden whenever
          // the Delete button leaves and re-enters the composition.
          val showDialog = remember { mutableStateOf(false) }
          Spacer(Modifier.width(48.dp))
          Button(onClick = { showDialog(showDialog) }) {
            Text("Delete")
          }
          if (isDialogVisible(showDialog)) {
            AlertDialog(
              onDismissRequest = { hideDialog(showDialog) },
              confirmButton = { drawConfirmDeleteButton(onDelete, showDialog) },
              dismissButton = { drawCancelButton(showDialog) },
              title = { Text("Delete Annual Allowances and Adjustments") },
              text = { Text("Are you sure?") }
            )
          }
        }
      }
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
    if (seAnnualAllowAndAdjust != null || newSEAnnualAllowAndAdjust != null) {
      // The header label and the sections agree on comparison: "Old Value -> New Value" appears
      // only when both states exist.
      val valueLabel =
        if (seAnnualAllowAndAdjust != null && newSEAnnualAllowAndAdjust != null) "Old Value -> New Value" else "Value"
      // Header changes go through onDisplayControlChange, which writes back to the dialog's
      // remembered state.
      DataTitleChipButtonsRow(
        titles = listOf("Description", valueLabel, "Reference"),
        displayControl = displayControl,
        onDisplayControlChange = onDisplayControlChange
      )
      val seAAA = seAnnualAllowAndAdjust ?: newSEAnnualAllowAndAdjust!!
      // A new state is passed as a comparison only when an old one exists; otherwise it has
      // already become seAAA above.
      val newSeAAA = if (seAnnualAllowAndAdjust == null) null else newSEAnnualAllowAndAdjust
      Row {
        Column(
          modifier = Modifier.weight(1f)
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
            .verticalScroll(scrollState),
          verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
          // The sections appear in a fixed order, and the result appears after them, which is the
          // bottom that onSubmit scrolls to.
          AdjustmentsSection(seAAA, newSeAAA, displayControl)
          AllowancesSection(seAAA, newSeAAA, displayControl)
          NonFinancialsSection(seAAA, newSeAAA, displayControl)
          if (hasChanges) {
            ResultSection(submissionProgress)
          }
        }
        // The scrollbar shares scrollState with the scrolled column, so both move together.
        VerticalScrollbar(
          adapter = rememberScrollbarAdapter(scrollState),
          modifier = Modifier.width(16.dp).fillMaxHeight()
        )
      }
    }
  }
}

@Composable
private fun AllowancesSection(
  seAAA: AdjustmentsState?,
  newSeAAA: AdjustmentsState?,
  displayControl: DisplayControl
) {
  Text(
    "Allowances",
    style = MaterialTheme.typography.titleLarge,
    fontWeight = FontWeight.SemiBold,
    color = MaterialTheme.colorScheme.primary
  )
  Column(modifier = Modifier.padding(start = 16.dp)) {
    // The trading income allowance is shown on its own instead of the itemised allowances
    val showEntry = newSeAAA?.usesTradingIncomeAllowance == true ||
      (seAAA?.usesTradingIncomeAllowance == true && newSeAAA == null)
    
    if (showEntry) {
      // The single tradingIncomeAllowance entry is looked up on both sides, and either side may be
      // null.
      val oldEntry = seAAA?.allowances?.entry("tradingIncomeAllowance")
      val newEntry = newSeAAA?.allowances?.entry("tradingIncomeAllowance")
      showEntryPair("", oldEntry, newEntry, displayControl)
    } else {
      // A missing old list becomes empty, while the new list stays null when there is no new
      // state, so the comparison side is only filled in comparison mode.
      val oldEntries = seAAA?.allowances?.entries ?: emptyList()
      val newEntries = newSeAAA?.allowances?.entries
      showCollectionPair(null, oldEntries, newEntries, displayControl)
    }
  }
}

@Composable
private fun AdjustmentsSection(
  seAAA: AdjustmentsState?,
  newSeAAA: AdjustmentsState?,
  displayControl: DisplayControl
) {
  Text(
    "Adjustments",
    style = MaterialTheme.typography.titleLarge,
    fontWeight = FontWeight.SemiBold,
    color = MaterialTheme.colorScheme.primary
  )
  Column(modifier = Modifier.padding(start = 16.dp)) {
    // This uses the same old and new fallback as the allowances list, so an absent adjustments
    // block shows as an empty list.
    val oldEntries = seAAA?.adjustments?.entries ?: emptyList()
    val newEntries = newSeAAA?.adjustments?.entries
    showCollectionPair(null, oldEntries, newEntries, displayControl)
  }
}

@Composable
private fun NonFinancialsSection(
  seAAA: AdjustmentsState?,
  newSeAAA: AdjustmentsState?,
  displayControl: DisplayControl
) {
  Text(
    "Non Financials",
    style = MaterialTheme.typography.titleLarge,
    fontWeight = FontWeight.SemiBold,
    color = MaterialTheme.colorScheme.primary
  )
  Column(modifier = Modifier.padding(start = 16.dp)) {
    // Non-financial entries follow the same fallback: an empty old list and a null new list when
    // not comparing.
    val oldEntries = seAAA?.nonFinancials?.entries ?: emptyList()
    val newEntries = newSeAAA?.nonFinancials?.entries
    showCollectionPair(null, oldEntries, newEntries, displayControl)
  }
}

private fun updateDisplayControl(state: MutableState<DisplayControl>, updated: DisplayControl) {
  state.value = updated
}

private fun getDisplayControl(state: MutableState<DisplayControl>) = state.value

private fun setDisplayControl(state: MutableState<DisplayControl>, value: DisplayControl) {
  state.value = value
}

// Content as rendered for printing
@Composable
private fun ProcessDialogContent(
  seAAAProcessData: BusinessProcessData,
  seAnnualAllowAndAdjust: AdjustmentsState?,
  newSEAnnualAllowAndAdjust: AdjustmentsState?,
  submissionProgress: SubmissionState,
  hasChanges: Boolean,
  scrollState: ScrollState,
  onLoad: () -> Unit,
  onDelete: () -> Unit,
  displayControl: MutableState<DisplayControl>
) {
  // The copy sets printMode only for this render, so the remembered state and the on-screen dialog
  // stay in normal mode, while header changes still write back to the shared state.
  SEAAAContent(
    seAAAProcessData,
    seAnnualAllowAndAdjust,
    newSEAnnualAllowAndAdjust,
    submissionProgress,
    hasChanges,
    scrollState,
    getDisplayControl(displayControl).copy(printMode = true),
    { updateDisplayControl(displayControl, it) },
    onLoad,
    onDelete
  )
}

/**
 * The button is disabled before the action runs, so it cannot be clicked again while the action
 * runs or afterwards.
 */
private fun disableThenRun(action: () -> Unit, loadEnabled: MutableState<Boolean>) {
  setLoadEnabled(loadEnabled, false)
  action()
}

/**
 * The confirmation closes before the callback runs, so it is already hidden even if the callback
 * changes the surrounding content.
 */
private fun hideDialogThenRun(
  onClick: () -> Unit,
  showDialog: MutableState<Boolean>
) {
  setDialogVisible(showDialog, false)
  onClick()
}

private fun showDialog(showDialog: MutableState<Boolean>) {
  setDialogVisible(showDialog, true)
}

private fun hideDialog(showDialog: MutableState<Boolean>) {
  setDialogVisible(showDialog, false)
}

/**
 * This does the same as hideDialog and is used for the Cancel button, while hideDialog handles
 * dismissal from outside the dialog.
 */
private fun hideDialogFromButton(showDialog: MutableState<Boolean>) {
  setDialogVisible(showDialog, false)
}

private fun isDialogVisible(showDialog: MutableState<Boolean>) = showDialog.value

private fun setDialogVisible(showDialog: MutableState<Boolean>, value: Boolean) {
  showDialog.value = value
}

private fun isLoadEnabled(loadEnabled: MutableState<Boolean>) = loadEnabled.value

private fun setLoadEnabled(loadEnabled: MutableState<Boolean>, value: Boolean) {
  loadEnabled.value = value
}

@Composable
private fun drawConfirmDeleteButton(onClick: () -> Unit, showDialog: MutableState<Boolean>) {
  // Confirming both closes the dialog and calls the delete callback given to SEAAAContent.
  Button(onClick = { hideDialogThenRun(onClick,showDialog) }) {
    Text("Delete")
  }
}

@Composable
private fun drawCancelButton(
  showDialog: MutableState<Boolean>,
) {
  Button(onClick = { hideDialogFromButton(showDialog) }) {
    Text("Cancel")
  }
}

// Renders the print version of the content to an image and passes it to the print callback
private fun printProcessContent(
  onPrint: (List<BufferedImage>) -> Unit,
  seAAAProcessData: BusinessProcessData,
  seAnnualAllowAndAdjust: AdjustmentsState?,
  newSEAnnualAllowAndAdjust: AdjustmentsState?,
  submissionProgress: SubmissionState,
  hasChanges: Boolean,
  scrollState: ScrollState,
  onLoad: () -> Unit,
  onDelete: () -> Unit,
  displayControl: MutableState<DisplayControl>
) {
  // The lambda is handed over without being composed here, and PrintHelper decides when to compose
  // it.
  val content: @Composable () -> Unit = {
    ProcessDialogContent(
      seAAAProcessData, seAnnualAllowAndAdjust, newSEAnnualAllowAndAdjust, submissionProgress,
      hasChanges, scrollState, onLoad, onDelete, displayControl
    )
  }
  // Only one image is produced, so the list passed to onPrint always has a single element.
  onPrint(listOf(PrintHelper.renderToImage(content)))
}
