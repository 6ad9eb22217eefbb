package unnamed

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import uk.co.norviria.pcitsabridge.data.VatObligations

/*
 * Top-level UIWidgetsKt functions for the quarter and obligation cell content,
 * the selected-cell choice and the drawn table borders.
 * Members used here, declared elsewhere:
 *   ObligationColors.dueWithinWeekColor(): Color
 *   ObligationColors.dueWithinPeriodColor(): Color
 *   DateFormatter.daysUntil(String): Int
 *   WidgetLambdas.blankLambda: @Composable () -> Unit
 *   WidgetLambdas.blankLambda2: @Composable () -> Unit
 *   fun makeLabelButton(onClick: (String) -> Unit, text: String, color: Color)
 *   fun makeLabelText(text: String, color: Color)
 */

@Composable
private fun quarterCell(
    detail: uk.co.norviria.pcitsabridge.data.IEReturnDetail,
    textColor: Color,
) {
    Text(
        text = "Quarter ${detail.quarter} ${detail.state}",
        color = textColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun quarterCellContent(
    returns: List<uk.co.norviria.pcitsabridge.data.IEReturnDetail>,
    urgentColor: Color,
    defaultColor: Color,
    calendarColor: Ref.LongRef,
    index: Int,
): @Composable () -> Unit {
    // Rows past the end of the list render blank, so the table can have more rows than returns.
    val detail = returns.getOrNull(index) ?: return WidgetLambdas.blankLambda
    val daysToDue = detail.dueInDays
    val ended = DateFormatter.daysUntil(detail.periodEndIso) <= 0
    // The period counts as ended from its end date onwards (zero or fewer days left).
    val cellColor = when {
        daysToDue <= 1 -> urgentColor
        daysToDue <= 7 -> ObligationColors.dueWithinWeekColor()
        daysToDue <= 38 && ended -> ObligationColors.dueWithinPeriodColor()
        else -> defaultColor
    }
    // The first row's colour is handed back to the caller.
    if (index == 1) {
        // Color.value is a packed ULong; toLong keeps its bits, so a reader must convert back with
        // toULong.
        calendarColor.element = cellColor.value.toLong()
    }
    return { quarterCell(detail, cellColor) }
}

@Composable
private fun periodStatusCell(
    obligation: VatObligations.VatObligation,
    statusColor: Color,
) {
    Text(
        text = "${obligation.period}\n${obligation.statusDescription}",
        color = statusColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun openObligationCell(
    obligation: VatObligations.VatObligation,
    statusColor: Color,
) {
    Text(
        text = "${obligation.period}\nOpen: due by ${obligation.dueBy}",
        color = statusColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private fun selectedCellContent(
    isSelected: Boolean,
    onCellClick: (String) -> Unit,
    textColor: Color,
    content: String,
    buttonColor: Color,
): @Composable () -> Unit {
    // Only the selected cell is clickable; the rest render as plain text.
    return if (isSelected) {
        {
            makeLabelButton(onCellClick, content, buttonColor)
        }
    } else {
        {
            makeLabelText(content, textColor)
        }
    }

}

private fun obligationCellContent(
    periods: List<VatObligations.VatObligation>,
    urgentColor: Color,
    defaultColor: Color,
    calendarColor: Ref.LongRef,
    index: Int,
): @Composable () -> Unit {
    val obligation = periods.getOrNull(index) ?: return WidgetLambdas.blankLambda2
    // Closed obligations always use the default colour and never set calendarColor.
    if (!obligation.open) {
        return { periodStatusCell(obligation, defaultColor) }
    }
    val daysToDue = obligation.dueInDays
    val ended = DateFormatter.daysUntil(obligation.end) <= 0
    val cellColor = when {
        daysToDue <= 1 -> urgentColor
        daysToDue <= 7 -> ObligationColors.dueWithinWeekColor()
        daysToDue <= 38 && ended -> ObligationColors.dueWithinPeriodColor()
        else -> defaultColor
    }
    // The first row's colour is handed back to the caller.
    if (index == 1) {
        calendarColor.element = cellColor.value.toLong()
    }
    return { openObligationCell(obligation, cellColor) }
}

private fun DrawScope.drawRightBorder(borderColor: Color) {
    val w = size.width
    val h = size.height
    // The 1dp stroke is centred on the right edge, so half of it lies outside the cell.
    drawLine(borderColor, Offset(w, 0f), Offset(w, h), 1.dp.toPx())
}

private fun DrawScope.drawBottomBorder(borderColor: Color) {
    val w = size.width
    val h = size.height
    drawLine(borderColor, Offset(0f, h), Offset(w, h), 1.dp.toPx())
}

private fun Modifier.rightBorderModifier(borderColor: Color): Modifier {
    // drawBehind paints before the content, so the border sits beneath it.
    val v = drawBehind { drawRightBorder(borderColor) }
    return v
}

private fun Modifier.bottomBorderModifier(borderColor: Color): Modifier {
    val v = drawBehind { drawBottomBorder(borderColor) }
    return v
}
