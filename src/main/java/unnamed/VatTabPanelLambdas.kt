/*
 * Supplies composable slot lambdas for a VAT panel: a note for a lazy list item, a penalty header
 * and Close/Details labels for row slots. Each val wraps a private renderer, and the receiver in
 * the val's declared type decides which caller slot it fits.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

object VatTabPanelLambdas {
    val noteLambda: (@Composable LazyItemScope.() -> Unit) = {
        renderNoteRow()
    }

    val closeLambda: (@Composable RowScope.() -> Unit) = {
        renderCloseButton()
    }

    /**
     * Has no receiver, so unlike the other three it can be called from any composable context.
     */
    val penaltyHeaderLambda: (@Composable () -> Unit) = {
        renderPenaltyHeader()
    }

    val detailsLambda: (@Composable RowScope.() -> Unit) = {
        renderDetailsButton()
    }

    @Composable
    private fun LazyItemScope.renderNoteRow() {
        // Start arrangement and Top alignment keep the note pinned to the top-left when its text
        // wraps.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = AnnotatedString(
                    text = "Note. In test mode, HMRC VAT responses are canned messages and do not reflect your other test mode submitted data.",
                    spanStyle = SpanStyle(color = ObligationColors.noteColor)
                )
            )
        }
    }

    @Composable
    private fun RowScope.renderCloseButton() {
        Text(text = "Close")
    }

    @Composable
    private fun renderPenaltyHeader() {
        Text(text = "Penalty Financial Details")
    }

    @Composable
    private fun RowScope.renderDetailsButton() {
        Text(text = "Details")
    }
}
