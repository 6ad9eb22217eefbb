/*
 * Draws a card of income and expenditure quarterly obligations. The panel adds a title and hands
 * every argument to the table, which always draws a header row and then one of three things: the
 * invalid reason, an empty-list message, or one row per return detail. Each row picks one font
 * weight and colour for its text from dueInDays. It enables its prepare button by matching the day
 * of month of the period end to the business's reporting type. Header and rows each compute the
 * Action column width from whether onMakeQuartersChoice is present, so both widths must stay equal
 * for the columns to line up.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.IEReturnDetail

/**
 * Holds no state of its own: the callbacks and invalidReason pass straight to IEObligationTable,
 * and invalidReason defaults to null so callers with no error get the rows.
 */
@Composable
fun IEObligationsPanel(
    ieReturnDetails: List<IEReturnDetail>,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
    invalidReason: String? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge(text = "Income and Expenditure Quarterly Updates")
            IEObligationTable(
                ieReturnDetails = ieReturnDetails,
                invalidReason = invalidReason,
                businessDetail = businessDetail,
                onMakeQuartersChoice = onMakeQuartersChoice,
                onPrepareSubmission = onPrepareSubmission
            )
        }
    }
}

/**
 * Builds the table top-down in a Column with 4dp spacing, so the header always comes before
 * whichever body the when below selects.
 */
@Composable
fun IEObligationTable(
    ieReturnDetails: List<IEReturnDetail>,
    invalidReason: String?,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The header widens the Action column whenever the callback is present, even if no
            // rows follow.
            IEObligationTitleRow(onMakeQuartersChoice != null)

            when {
                // A non-null invalidReason replaces the rows even when the list is not empty.
                invalidReason != null -> {
                    Text(invalidReason)
                }

                ieReturnDetails.isEmpty() -> {
                    Text("No current obligations.")
                }

                else -> {
                    // Rows follow list order and each receives the same businessDetail and
                    // callbacks, so the prepare callback learns which detail to act on only
                    // through its argument.
                    ieReturnDetails.forEach {
                        IEObligationRow(
                            ieReturnDetail = it,
                            businessDetail = businessDetail,
                            onMakeQuartersChoice = onMakeQuartersChoice,
                            onPrepareSubmission = onPrepareSubmission
                        )
                    }
                }
            }
        }
    }
}

/**
 * The flag only sets the Action column width; the header draws the same four captions either way.
 */
@Composable
fun IEObligationTitleRow(isMakeQuartersChoice: Boolean) {
    // Keep in step with IEObligationRow: 424dp when the quarters button is shown, 200dp otherwise.
    val buttonWidth = if (isMakeQuartersChoice)  200.dp + (200.dp + 24.dp) else 200.dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Period, Description and Status each take weight 0.2, as in IEObligationRow, so they
        // split the width left after the fixed Action column equally.
        Text(
            modifier = Modifier.weight(0.2f), text = "Period",
            fontWeight = FontWeight.Bold
        )
        Text(
            modifier = Modifier.weight(0.2f),
            text = "Description",
            fontWeight = FontWeight.Bold
        )
        Text(
            modifier = Modifier.weight(0.2f),
            text = "Status",
            fontWeight = FontWeight.Bold
        )
        Text(
            modifier = Modifier.width(buttonWidth),
            text = "Action",
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Renders one return detail as three coloured text cells and an Action area. The colour comes from
 * deadline checks and the prepare button's enabled state comes from the period end day.
 */
@Composable
fun IEObligationRow(
    ieReturnDetail: IEReturnDetail,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit
) {
    val dueInDays = ieReturnDetail.dueInDays
    // Computed once and read only by the third colour branch below.
    val isBeforePeriodEndIso = DateFormats.compareNowTo(ieReturnDetail.periodEndIso) <= 0

    // Checks run in order, so the tightest deadline wins; zero or negative dueInDays also gets the
    // error colour.
    val weightAndColours = when {
        // For example, dueInDays 5 skips this branch and takes the due-soon colour. dueInDays 20
        // takes the upcoming colour only if isBeforePeriodEndIso holds, and otherwise gets the
        // normal onSurfaceVariant text.
        dueInDays <= 1 -> FontWeight.Bold to MaterialTheme.colorScheme.error
        dueInDays <= 7 -> FontWeight.Bold to ObligationColors.dueSoonColor
        // The upcoming colour applies only while compareNowTo gives zero or less for the period
        // end; later rows fall through to normal text.
        dueInDays <= 38 && isBeforePeriodEndIso  -> FontWeight.Bold to ObligationColors.upcomingColor
        else -> FontWeight.Normal to MaterialTheme.colorScheme.onSurfaceVariant
    }

    // This must match the width in IEObligationTitleRow so the Action column lines up: 200 + 200 +
    // 24 = 424dp with the quarters button, otherwise 200dp.
    val buttonWidth = if (onMakeQuartersChoice != null)  200.dp + (200.dp + 24.dp) else 200.dp
    // weightAndColours is a Pair of font weight first and colour second, applied alike to all
    // three text cells.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier.weight(0.2f),
            text = ieReturnDetail.period,
            color = weightAndColours.second,
            fontWeight = weightAndColours.first
        )
        Text(
            modifier = Modifier.weight(0.2f),
            text = ieReturnDetail.description,
            color = weightAndColours.second,
            fontWeight = weightAndColours.first
        )
        Text(
            modifier = Modifier.weight(0.2f),
            text = ieReturnDetail.state,
            color = weightAndColours.second,
            fontWeight = weightAndColours.first
        )

        // If periodEndIso does not parse, the day falls back to 6, so the row is treated as a
        // CALENDAR period end.
        val periodEndDay = DateFormats.parseInstant(ieReturnDetail.periodEndIso)?.toLocalDateTime(
            TimeZone.currentSystemDefault())?.day ?: 6
        // The period end day has to fit the business's reporting type
        val isDetailOkToPrepare = (businessDetail == null) ||
                ( periodEndDay > 5 && businessDetail?.reportingType == ReportingType.CALENDAR ) ||
                ( periodEndDay < 6  && businessDetail?.reportingType == ReportingType.STANDARD )

        // Worked cases for isDetailOkToPrepare: a period ending on the 30th enables the button for
        // CALENDAR and disables it for STANDARD, and one ending on the 5th does the opposite. Any
        // other reporting type disables it unless businessDetail is null.
        Row(modifier = Modifier.width(buttonWidth), verticalAlignment = Alignment.Top) {
            // Every row repeats the same quarters choice callback, not a per-row action.
            if (onMakeQuartersChoice != null) {
                // onMakeQuartersChoice is passed directly as onClick, smart-cast to non-null
                // inside this check, so a click calls the caller's lambda with no row data.
                Button(
                    onClick = onMakeQuartersChoice,
                    modifier = Modifier.width(200.dp),
                    content = { Text("Make quarters choice") }
                )
                // The 24dp gap plus two 200dp buttons makes up the 424dp width computed above, so
                // changing any of these means changing both width calculations.
                Spacer(Modifier.width(24.dp))
            }

            // Enabled whenever businessDetail is null; otherwise only when the period end day fits
            // the reporting type.
            Button(
                onClick = { onPrepareSubmission(ieReturnDetail) },
                modifier = Modifier.width(200.dp),
                enabled = isDetailOkToPrepare
            ) {
                // isOpen is checked first, so a return that is both open and partial shows
                // "Prepare".
                Text(
                    text = if (ieReturnDetail.isOpen)
                        "Prepare"
                    else if (ieReturnDetail.isPartial)
                        "View / Update"
                    else
                        "View / Amend"
                )
            }
        }
    }
}
