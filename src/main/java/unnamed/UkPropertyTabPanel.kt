/*
 * Builds the UK property tab from values and callbacks that all come from the caller. A header
 * labelled "UK Property" shows the business detail and the current view mode, and sends a new
 * choice through onSelectViewMode. Below it, viewMode picks one of two layouts. The obligations
 * layout gets the quarters-choice and submission callbacks and the allowances action. The
 * summaries layout gets the losses, adjustable summary and accounting-type callbacks.
 * onShowBusinessDetail reaches only the header, as its view-detail action. Both the outer column
 * and the content column are capped at 1200dp.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import unnamed.BusinessSources.CalculationSummary

/**
 * Holds no state: viewMode and all data come from the caller, and onSelectViewMode only reports a
 * choice, so the caller must pass back the new viewMode to switch content.
 */
@Composable
fun UkPropertyTabPanel(
    viewMode: Int,
    businessDetailEx: BusinessDetailExtended?,
    taxYear: String,
    ieReturnDetails: List<IEReturnDetail>,
    ukpAnnualAllowAndAdjust: UkPropertyAllowAndAdjust?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<CalculationSummary>,
    onSelectViewMode: (Int) -> Unit,
    onMakeQuartersChoice: (() -> Unit)?,
    onShowBusinessDetail: () -> Unit,
    onPrepareSubmission: (IEReturnDetail?) -> Unit,
    onSelectAllowAndAdjust: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onCreateLossAndClaim: () -> Unit,
    onSelectBSAdjustableSummary: (CalculationSummary?) -> Unit,
    onChangeAccountingType: (String?) -> Unit
) {
        // Fills the available space with a 12dp margin on every side.
        Box(
                modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                contentAlignment = Alignment.TopCenter
        ) {
                // Caps content at 1200dp wide; with the Box's TopCenter alignment, wider screens
                // get the column centred with space either side.
                Column(
                        modifier = Modifier.widthIn(max = 1200.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                ) {
                        // header section
                        PropertyHeader(
                                selectedViewMode = viewMode,
                                formIdDesc = "UK Property",
                                businessDetailEx = businessDetailEx,
                                onSelectViewMode = onSelectViewMode,
                                onShowViewDetail = onShowBusinessDetail
                        )

                        // content for the selected view mode

                        Column(
                                modifier = Modifier
                                        .widthIn(max = 1200.dp)
                                        .fillMaxHeight(),
                                verticalArrangement = Arrangement.SpaceEvenly,
                                horizontalAlignment = Alignment.Start
                        ) {
                                // Only 0 shows obligations and annual allowances; every other
                                // value, including unknown ones, shows the property summaries.
                                when (viewMode) {
                                        // Mode 0 uses ieReturnDetails, taxYear and
                                        // ukpAnnualAllowAndAdjust and ignores lossesAndClaims and
                                        // bsaSummaries; the other branch does the reverse. A null
                                        // businessDetailEx still composes the obligations panel,
                                        // with a null business detail. A null onMakeQuartersChoice
                                        // is passed on as is.
                                        0 -> {
                                                // obligations and annual allowances subpanels
                                                IEObligationsPanel(
                                                        ieReturnDetails = ieReturnDetails,
                                                        businessDetail = businessDetailEx?.businessDetail,
                                                        onMakeQuartersChoice = onMakeQuartersChoice,
                                                        onPrepareSubmission = onPrepareSubmission
                                                )

                                                // Only whether UK property allowances exist is
                                                // passed, not their values; the EOPS action is null
                                                // here rather than a no-op.
                                                AnnualAllowAndAdjustPanel(
                                                        taxYear = taxYear,
                                                        ukpAnnualAllowAndAdjustsIsNotNull = (ukpAnnualAllowAndAdjust != null),
                                                        onSelectChangeAnnualAllowAndAdjust = onSelectAllowAndAdjust,
                                                        fnShowEOPS = null
                                                )
                                        }
                                        else -> {
                                                // property summaries; fulfilment is taken from the most recent return
                                                val lastReturnDetail = ieReturnDetails.lastOrNull()
                                                // Only the last element of ieReturnDetails is
                                                // checked, so the list's order decides which return
                                                // counts; an empty list gives false.
                                                val lastReturnDetailFulfilled = lastReturnDetail?.isFulfilled() ?: false
                                                // fnShowEOPS and fnShowBanner are empty lambdas, so
                                                // those actions do nothing from this panel.
                                                PropertySummaries(
                                                        businessDetailEx = businessDetailEx,
                                                        lossesAndClaims = lossesAndClaims,
                                                        bsaSummaries = bsaSummaries,
                                                        onChangeAccountingType = onChangeAccountingType,
                                                        fnShowEOPS = {},
                                                        fnShowBanner = {},
                                                        lastReturnFulfilled = lastReturnDetailFulfilled,
                                                        onCreateNewLossAndClaims = onCreateLossAndClaim,
                                                        onTriggerAdjustableSummary = onTriggerAdjustableSummary,
                                                        onSelectAdjustableSummary = onSelectBSAdjustableSummary
                                                )


                                        }
                                }

                        }
                }
        }

}
