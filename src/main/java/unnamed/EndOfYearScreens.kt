/*
 * Maps each end of year screen the app asks for onto the dialog for that business type and stage,
 * giving them all one parameter order: process data or current record first, then the busy flag,
 * agent flag, values, progress and callbacks. The Entry and losses screens pass both saved and
 * draft along with onDelete. The Submission screens pass only a current record and a draft, with
 * onDeclareZero in place of onDelete. None of these adds state or logic of its own, so every
 * behaviour change belongs in the dialogs.
 */
package unnamed

import androidx.compose.runtime.Composable
import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.StateFlow
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

// The end of year screens that the app screen shows for the business whose tab opened them, each
// the business type's process dialog: the annual allowances and adjustments (Entry), the business
// source adjustable summary's adjustments (Submission) and the losses and claims. [saved] is what
// the authority holds, [draft] the spreadsheet's (none until loaded); the test mode comes with
// the submission's progress.

@Composable
fun SelfEmploymentEntryScreen(
    processData: BusinessProcessData, isBusy: StateFlow<Boolean>, isAgent: Boolean, saved: AdjustmentsState?, draft: AdjustmentsState?,
    submissionProgress: SubmissionState, onPrint: (List<BufferedImage>) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit,
    onSave: (AdjustmentsState) -> Unit, onClose: () -> Unit,
) = ProcessSEAAADialog(processData, submissionProgress.isTestMode, isAgent, saved, draft, submissionProgress, onPrint, onEdit, onDelete, onSave, onClose)

/**
 * Same order as the self-employment entry screen, with UkPropertyAllowAndAdjust as the type of
 * saved, draft and the value given to onSave.
 */
@Composable
fun UkPropertyEntryScreen(
    processData: BusinessProcessData, isBusy: StateFlow<Boolean>, isAgent: Boolean, saved: UkPropertyAllowAndAdjust?, draft: UkPropertyAllowAndAdjust?,
    submissionProgress: SubmissionState, onPrint: (List<BufferedImage>) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit,
    onSave: (UkPropertyAllowAndAdjust) -> Unit, onClose: () -> Unit,
) = ProcessUKPAAADialog(processData, submissionProgress.isTestMode, isAgent, saved, draft, submissionProgress, onPrint, onEdit, onDelete, onSave, onClose)

/**
 * fpDetails is passed through between draft and submissionProgress, which matches the foreign
 * property dialog's own parameter order.
 */
@Composable
fun ForeignPropertyEntryScreen(
    processData: BusinessProcessData, isBusy: StateFlow<Boolean>, isAgent: Boolean, saved: ForeignPropertySubmission?, draft: ForeignPropertySubmission?,
    fpDetails: List<ForeignPropertyDetail>, submissionProgress: SubmissionState, onPrint: (List<BufferedImage>) -> Unit, onEdit: () -> Unit,
    onDelete: () -> Unit, onSave: (ForeignPropertySubmission) -> Unit, onClose: () -> Unit,
) = ProcessFPAAADialog(processData, submissionProgress.isTestMode, isAgent, saved, draft, fpDetails, submissionProgress, onPrint, onEdit, onDelete, onSave, onClose)

/**
 * A submission screen has no saved value. current may be null and is handed on unchanged, and
 * onSave receives a SelfEmploymentAdjustments built from the draft side.
 */
@Composable
fun SelfEmploymentSubmissionScreen(
    current: DetailRecord?, isBusy: StateFlow<Boolean>, isAgent: Boolean, draft: SelfEmploymentAdjustments?, submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit, onEdit: () -> Unit, onDeclareZero: () -> Unit, onSave: (SelfEmploymentAdjustments) -> Unit, onClose: () -> Unit,
) = ProcessSEBSASDialog(current, submissionProgress.isTestMode, isAgent, draft, submissionProgress, onPrint, onEdit, onDeclareZero, onSave, onClose)

/**
 * As the self-employment submission screen, but with the UK property types; current may be null
 * here too.
 */
@Composable
fun UkPropertySubmissionScreen(
    current: UkpBsasProcessData?, isBusy: StateFlow<Boolean>, isAgent: Boolean, draft: UkPropertyAdjustments?, submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit, onEdit: () -> Unit, onDeclareZero: () -> Unit, onSave: (UkPropertyAdjustments) -> Unit, onClose: () -> Unit,
) = showUkPbsasProcessDialog(current, submissionProgress.isTestMode, isAgent, draft, submissionProgress, onPrint, onEdit, onDeclareZero, onSave, onClose)

/**
 * As the other submission screens, but the draft and the value given to onSave are plain
 * Adjustments.
 */
@Composable
fun ForeignPropertySubmissionScreen(
    current: ForeignPropertyBsasData?, isBusy: StateFlow<Boolean>, isAgent: Boolean, draft: Adjustments?, submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit, onEdit: () -> Unit, onDeclareZero: () -> Unit, onSave: (Adjustments) -> Unit, onClose: () -> Unit,
) = processFpbsasDialog(current, submissionProgress.isTestMode, isAgent, draft, submissionProgress, onPrint, onEdit, onDeclareZero, onSave, onClose)

/**
 * The business summary and tax year take the place of process data at the front of the dialog's
 * arguments. saved and draft are both LossesAndClaims.
 */
@Composable
fun BusinessSummaryScreen(
    summary: BusinessSummary, taxYear: String, isBusy: StateFlow<Boolean>, isAgent: Boolean, saved: LossesAndClaims?, draft: LossesAndClaims?,
    submissionProgress: SubmissionState, onPrint: (List<BufferedImage>) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit,
    onSave: (LossesAndClaims) -> Unit, onClose: () -> Unit,
) = ProcessLossClaimDialog(summary, taxYear, submissionProgress.isTestMode, isAgent, saved, draft, submissionProgress, onPrint, onEdit, onDelete, onSave, onClose)
