/*
 * These three composables take the screen's arguments and pass them straight to a business type's
 * obligation dialog. Every other argument keeps its order, and isTestMode is slotted in after the
 * selection. Each screen's saved and draft values, and the value its onSave receives, are typed
 * for that business's periods. The foreign property screen is the only one that also carries the
 * property details list.
 */
package unnamed

import androidx.compose.runtime.Composable
import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.StateFlow
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

// The quarterly update screens that the app screen shows for the selected obligation: each is the
// business type's process dialog, with the authority's cumulative figures ([saved], none while
// nothing is submitted for the tax year) beside the spreadsheet's ([draft], none until they are
// loaded). The test mode comes with the submission's progress.

@Composable
fun SelfEmploymentPeriodScreen(
    selection: IEReturnProcessData,
    isBusy: StateFlow<Boolean>,
    isAgent: Boolean,
    saved: SelfEmploymentPeriod?,
    draft: SelfEmploymentPeriod?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onEdit: () -> Unit,
    onSave: (SelfEmploymentPeriod) -> Unit,
    onClose: () -> Unit,
) = ProcessSEObligationDialog(selection, submissionProgress.isTestMode, isAgent, saved, draft, submissionProgress, onPrint, onEdit, onSave, onClose)

/**
 * Has the same shape and argument order as the self-employment screen, with PropertyPeriod used
 * for saved, draft and the value handed to onSave.
 */
@Composable
fun UkPropertyPeriodScreen(
    selection: IEReturnProcessData,
    isBusy: StateFlow<Boolean>,
    isAgent: Boolean,
    saved: PropertyPeriod?,
    draft: PropertyPeriod?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onEdit: () -> Unit,
    onSave: (PropertyPeriod) -> Unit,
    onClose: () -> Unit,
) = ProcessUKPObligationDialog(selection, submissionProgress.isTestMode, isAgent, saved, draft, submissionProgress, onPrint, onEdit, onSave, onClose)

/**
 * The property details go to the dialog between draft and submissionProgress. The remaining
 * arguments follow the same order as the other two screens.
 */
@Composable
fun ForeignPropertyPeriodScreen(
    selection: IEReturnProcessData,
    isBusy: StateFlow<Boolean>,
    isAgent: Boolean,
    saved: ForeignPropertyPeriod?,
    draft: ForeignPropertyPeriod?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onEdit: () -> Unit,
    onSave: (ForeignPropertyPeriod) -> Unit,
    onClose: () -> Unit,
) = ProcessForeignPropObligationDialog(selection, submissionProgress.isTestMode, isAgent, saved, draft, fpDetails, submissionProgress, onPrint, onEdit, onSave, onClose)
