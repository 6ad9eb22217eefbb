/*
 * Supplies fixed Compose content for a discard-confirmation dialog and an adjustments dialog, held
 * as lambda values so callers can pass them straight into slot parameters. Each public lambda
 * forwards to a private composable that draws one Text. The RowScope lambdas hand their receiver
 * on to their private function. No state is shared, and the lambdas can be invoked in any order.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object ProcessDialogComposables {
    // Discard confirmation dialog content lambdas
    val discardButtonLambda: @Composable RowScope.() -> Unit = { 
        DiscardButtonContent(this) 
    }
    
    val backButtonLambda: @Composable RowScope.() -> Unit = { 
        BackButtonContent(this) 
    }
    
    /**
     * A plain composable with no receiver fits a dialog's title or text slot.
     */
    val confirmDiscardTextLambda: @Composable () -> Unit = { 
        ConfirmDiscardTextContent() 
    }
    
    val discardWarningTextLambda: @Composable () -> Unit = { 
        DiscardWarningTextContent() 
    }
    
    // Adjustments button and title content lambdas
    val loadAdjustmentsLambda: @Composable RowScope.() -> Unit = { 
        LoadAdjustmentsContent(this) 
    }
    
    val declareZeroLambda: @Composable RowScope.() -> Unit = { 
        DeclareZeroContent(this) 
    }
    
    val adjustmentsTitleLambda: @Composable () -> Unit = { 
        AdjustmentsTitleContent() 
    }
    
    // Private composable implementations
    @Composable
    private fun DiscardButtonContent(scope: RowScope) {
        Text("Discard")
    }
    
    @Composable
    private fun BackButtonContent(scope: RowScope) {
        Text("Back")
    }
    
    @Composable
    private fun ConfirmDiscardTextContent() {
        Text("Confirm Discard")
    }
    
    @Composable
    private fun DiscardWarningTextContent() {
        Text("No BSAS submission has been made. Are you sure you want to discard the message?")
    }
    
    @Composable
    private fun LoadAdjustmentsContent(scope: RowScope) {
        Text("Load Adjustments")
    }
    
    @Composable
    private fun DeclareZeroContent(scope: RowScope) {
        Text("Declare Zero Adjustments")
    }
    
    @Composable
    private fun AdjustmentsTitleContent() {
        // The explicit fontWeight takes precedence over the weight carried by the titleLarge
        // style, while the theme supplies size and spacing.
        Text(
            text = "Adjustments",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
    }
}
