/*
 * Shows a dialog for one VAT obligation, with the obligation's details and the nine boxes of its
 * VAT return, and lets the user print or submit that return. ProcessVatReturnDialog owns the state
 * that is kept between recompositions: the chip display settings and the scroll position. It
 * passes both down to VatObligationContent, which builds the on-screen view and a separate print
 * copy. When a locally prepared return exists, it is shown in place of the authority's copy, and a
 * result section under the boxes follows the submission's progress.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import uk.co.norviria.pcitsabridge.data.VatObligations.VatObligation
import uk.co.norviria.pcitsabridge.data.VatReturn

/**
 * Dialog showing a VAT obligation together with its VAT return.
 * The user can print the return or submit the prepared return to HMRC.
 */
@Composable
fun ProcessVatReturnDialog(
    activeAccount: ActiveAccount,
    isFlatRateScheme: Boolean,
    obligation: VatObligation,
    isTestMode: Boolean,
    isAgent: Boolean,
    hmrcVatReturn: VatReturn?,
    dataVatReturn: VatReturn?,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onSubmit: (VatReturn) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered across recompositions. The print copy reports chip changes through the same
    // setter, so both copies share one display state.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false)) }
    // Only checks that a locally prepared return exists; it does not compare that return with the
    // authority's figures.
    val hasChanges = dataVatReturn != null
    // Both the Pending and the UserWait submission states count as pending here.
    val isPending = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait
    // This one scroll state is shared by the on-screen content, the print copy and the
    // scroll-to-bottom that follows a submit.
    val scrollState = rememberScrollState()

    val coroutineScope = rememberCoroutineScope()

    showDialog(
        title = "Process VAT Obligation",
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            warningText = HmrcValidation.submitWarningText(isAgent, isTestMode, true),
            enabled = isPending && hasChanges,
            onPrint = {
                onPrint(listOf(PrintHelper.renderToImage {
                    // Printing renders its own copy of the content with printMode forced on, so
                    // the extra print margins never touch the on-screen layout state.
                    VatObligationContent(
                        activeAccount,
                        isFlatRateScheme,
                        obligation,
                        hmrcVatReturn,
                        dataVatReturn,
                        submissionProgress,
                        hasChanges,
                        scrollState,
                        displayControl = displayControl.copy(printMode = true),
                        onDisplayControlChange = { displayControl = it }
                    )
                }))
            },
            onSubmit = {
                coroutineScope.launch {
                    // maxValue is read only after this pause, so any content added during the
                    // pause counts toward the scroll target, which lets the result section come
                    // into view.
                    delay(100.milliseconds)
                    scrollState.animateScrollTo(scrollState.maxValue)
                }
                dataVatReturn?.let { onSubmit(it) }
            },
            onBack = onDismiss
        )
    ) {
        // The on-screen copy uses the display settings unchanged, so printMode stays as it was
        // stored.
        VatObligationContent(
            activeAccount = activeAccount,
            isFlatRateScheme = isFlatRateScheme,
            obligation = obligation,
            hmrcVatReturn = hmrcVatReturn,
            dataVatReturn = dataVatReturn,
            submissionProgress = submissionProgress,
            hasChanges = hasChanges,
            scrollState = scrollState,
            displayControl = displayControl,
            onDisplayControlChange = { displayControl = it }
        )
    }
}


/**
 * Lays out a header row, the account's VAT details and a divider. It then returns early if there
 * is no return to show. Otherwise it adds the chip row and a scrolling column of Boxes 1 to 9,
 * taken from the prepared return in preference to the authority's copy. Each box row also gets its
 * source reference from the return's sourceMap.
 */
@Composable
fun VatObligationContent(
    activeAccount: ActiveAccount,
    isFlatRateScheme: Boolean,
    obligation: VatObligation,
    hmrcVatReturn: VatReturn?,
    dataVatReturn: VatReturn?,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .let {
                // The print layout adds wide margins on top of the base 16dp padding, giving
                // 80dp start, 80dp top and 48dp end.
                if (displayControl.printMode)
                    it.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                else
                    it
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = "VAT Return",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName())
        }

        Column(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 400.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val vatNumber = activeAccount.vrn
            // For example, a flat-rate account with VRN 123456789 shows "123456789, Flat Rate
            // Scheme".
            val vatLine =
                if (isFlatRateScheme) "$vatNumber, Flat Rate Scheme" else vatNumber
            LabelledValue("VAT#", vatLine)
            LabelledValue("Period", obligation.period)
            LabelledValue("Due by", obligation.dueBy)
            LabelledValue("Status", obligation.statusDescription)
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // When neither return exists, the dialog shows only the header and details. The chip row,
        // the boxes and the result section are all skipped.
        if (hmrcVatReturn == null && dataVatReturn == null) {
            return
        }

        DataTitleChipButtonsRow(
            listOf("Description", "Value", "Reference"),
            displayControl,
            onDisplayControlChange
        )

        // Under the flat-rate scheme, the Box 6 and Box 7 labels read "Inc VAT"; otherwise they
        // read "Ex VAT".
        val vatInclusion = if (isFlatRateScheme) "Inc" else "Ex"

        // weight(1f) gives this column the height left over, so only the boxes scroll while the
        // header and details stay in place.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                .verticalScroll(scrollState)
        ) {
            // The early return above guarantees that at least one return is non-null, so the !!
            // here cannot be reached with both null.
            val vatReturn = dataVatReturn ?: hmrcVatReturn!!
            // The format puts a pound sign before the value with two decimals, for example 1234.5
            // becomes "£1234.50". The decimal separator follows the default locale.
            pairComparisonRow(
                "Box 1: VAT Due on Sales",
                "\u00a3%.2f".format(vatReturn.vatDueSales),
                vatReturn.sourceMap["vatDueSales"],
                displayControl
            )

            pairComparisonRow(
                "Box 2: VAT Due on Acquisitions from EU",
                "\u00a3%.2f".format(vatReturn.vatDueAcquisitions),
                vatReturn.sourceMap["vatDueAcquisitions"],
                displayControl
            )

            pairComparisonRow(
                "Box 3: Total VAT Due",
                "\u00a3%.2f".format(vatReturn.totalVatDue),
                vatReturn.sourceMap["totalVatDue"],
                displayControl
            )

            pairComparisonRow(
                "Box 4: VAT Reclaimed on Purchases",
                "\u00a3%.2f".format(vatReturn.vatReclaimedCurrPeriod),
                vatReturn.sourceMap["vatReclaimedCurrPeriod"],
                displayControl
            )

            // The label depends on how Box 4 compares with Box 1. With sales VAT of 500 and
            // reclaimed VAT of 700 it reads "to be refunded"; with equal values it reads "due".
            pairComparisonRow(
                label = "Box 5: Net VAT ${
                    if (vatReturn.vatReclaimedCurrPeriod > vatReturn.vatDueSales) {
                        "to be refunded"
                    } else {
                        "due"
                    }
                }",
                value = "\u00a3%.2f".format(vatReturn.netVatDue),
                source = vatReturn.sourceMap["netVatDue"],
                displayControl
            )

            // Boxes 6 to 9 use "%.0f", which rounds half up to whole pounds, so 1234.56 is shown
            // as "£1235". The sourceMap key here is "totalValueSales", not the property's name.
            pairComparisonRow(
                "Box 6: Total Value Sales ($vatInclusion VAT)",
                "\u00a3%.0f".format(vatReturn.totalValueSalesExVAT),
                vatReturn.sourceMap["totalValueSales"],
                displayControl
            )

            pairComparisonRow(
                "Box 7: Total Value Purchases ($vatInclusion VAT)",
                "\u00a3%.0f".format(vatReturn.totalValuePurchasesExVAT),
                vatReturn.sourceMap["totalValuePurchases"],
                displayControl
            )

            pairComparisonRow(
                "Box 8: Total Goods Supplied to EU (Ex VAT)",
                "\u00a3%.0f".format(vatReturn.totalValueGoodsSuppliedExVAT),
                vatReturn.sourceMap["totalValueGoodsSuppliedExVAT"],
                displayControl
            )

            pairComparisonRow(
                "Box 9: Total Acquisitions from EU (Ex VAT)",
                "\u00a3%.0f".format(vatReturn.totalAcquisitionsExVAT),
                vatReturn.sourceMap["totalAcquisitionsExVAT"],
                displayControl
            )

            // The submission progress is shown only for a locally prepared return, at the end of
            // the scrolling column.
            if (hasChanges) {
                ResultSection(submissionProgress)
            }
        }
    }
}

/**
 * A box of the return: its label and value, then where the value came from (the sheet and cell of
 * the spreadsheet, "Calculated", or the authority's copy).
 */
@Composable
private fun pairComparisonRow(label: String, value: String, source: Pair<String, String>?, displayControl: DisplayControl) {
    // The pair is read as (cell, sheet). The text after the first '!' in the sheet part comes
    // first, then the cell, joined by a space with blank parts dropped. For example, ("C4",
    // "VAT!Q1") gives "Q1 C4". A sheet part with no '!' is kept whole, and a null source gives "".
    SourceValueRow(label, value, source?.let { (cell, sheet) -> listOf(sheet.substringAfter('!'), cell).filter { it.isNotBlank() }.joinToString(" ") } ?: "", displayControl)
}
