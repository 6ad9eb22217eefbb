/*
 * Holds fixed Compose lambdas for discard-confirmation and adjustments screens. The ones with a
 * RowScope receiver fit row-content slots such as a Material3 Button's content. The ones without a
 * receiver fit title or text slots.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object BsasDialogSingletons {
    val discardButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Discard")
    }
    val backButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Back")
    }
    val confirmDiscardTitleLambda: @Composable() () -> Unit = {
        Text("Confirm Discard")
    }
    val confirmDiscardMessageLambda: @Composable() () -> Unit = {
        Text("No BSAS submission has been made. Are you sure you want to discard the message?")
    }
    val loadAdjustmentsButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Load Adjustments")
    }
    val declareZeroButtonLambda: @Composable() (RowScope.() -> Unit) = {
        Text("Declare Zero Adjustments")
    }
    /**
     * This is the only lambda here that styles its text. It uses the current MaterialTheme's
     * titleLarge with SemiBold weight.
     */
    val adjustmentsTitleLambda: @Composable() () -> Unit = {
        Text(
        text = "Adjustments",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    }
}
