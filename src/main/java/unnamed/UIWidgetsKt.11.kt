package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Draws a row of small dots along the bottom edge of the drawing area.
fun DrawScope.drawDotRow(color: Color) {
    val dotSpacing = 6.dp.toPx()
    // The dots sit 3dp above the bottom edge.
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    // The first dot sits one spacing in from the left, and dots stop before one spacing from the
    // right. At 6px spacing and 60px width, dots fall at x = 6, 12, …, 48 (8 dots). Anything
    // narrower than two spacings draws nothing.
    while (x < size.width - dotSpacing) {
        // The radius is 1 raw pixel, so dot size does not scale with density, unlike the spacing
        // and offset.
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

/**
 * This draws the same as drawDotRow.
 */
fun DrawScope.drawDotRowAlt(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

fun DrawScope.drawDotRowAltTwo(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

fun DrawScope.drawDotRowAltThree(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

fun DrawScope.drawDotRowAltFour(color: Color) {
    val dotSpacing = 6.dp.toPx()
    val dotY = size.height - 3.dp.toPx()
    var x = dotSpacing
    while (x < size.width - dotSpacing) {
        drawCircle(color = color, radius = 1f, center = Offset(x, dotY))
        x += dotSpacing
    }
}

// Each toggle passes on a copy of the display control with one flag flipped.
fun toggleFlagFirst(onChanged: (DisplayControl) -> Unit, dc: DisplayControl) =
    onChanged(dc.copy(eighthFlag = !dc.eighthFlag))

/**
 * This flips fifthFlag. Each toggle's name order does not follow the flag it changes.
 */
fun toggleFlagSecond(onChanged: (DisplayControl) -> Unit, dc: DisplayControl) =
    onChanged(dc.copy(fifthFlag = !dc.fifthFlag))

fun toggleFlagThird(onChanged: (DisplayControl) -> Unit, dc: DisplayControl) =
    onChanged(dc.copy(firstFlag = !dc.firstFlag))

fun toggleFlagFourth(onChanged: (DisplayControl) -> Unit, dc: DisplayControl) =
    onChanged(dc.copy(secondFlag = !dc.secondFlag))

// Invokes the callback only when one is given.
fun invokeIfNotNull(callback: ((String) -> Unit)?, value: String) {
    callback?.invoke(value)
}

// ---------------------------------------------------------------------------
// Obligation table labels
// ---------------------------------------------------------------------------

@Composable
fun makeLabelRowText(text: String, color: Color, rowScope: RowScope) {
    rowScope.run {
        // The ellipsis takes effect because the button fills the width and limits this text.
        Text(
            text = text,
            color = color,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
fun makeLabelButton(text: String, color: Color, callback: ((String) -> Unit)?) {
    OutlinedButton(
        onClick = { invokeIfNotNull(callback, text) },
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
    ) {
        makeLabelRowText(text, color, this)
    }
}

@Composable
fun makeLabelText(text: String, color: Color) {
    // No overflow is set here, so long labels wrap instead of ending in an ellipsis.
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodyLarge
    )
}
