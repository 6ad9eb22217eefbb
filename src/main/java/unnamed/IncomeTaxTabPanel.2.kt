package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.TaxCalculations

@Composable
fun TaxCustomerInfoCard(activeAccount: ActiveAccount, isTestMode: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // The Card's ColumnScope is passed as an ordinary argument, because taxCustomerInfoContent
        // takes it as a parameter rather than as a receiver.
        taxCustomerInfoContent(isTestMode, activeAccount, this)
    }
}

@Composable
fun TaxCalculationsCard(
    activeAccount: ActiveAccount,
    taxCalculations: List<TaxCalculations.Calculation>,
    onTriggerTaxCalculation: (String) -> Unit,
    onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit
) {
    val typeKeys = listOf("in-year", "intent-to-amend", "intent-to-finalise")
    // Keys here must match typeKeys exactly, since both are handed to the card content together.
    val typeLabels = mapOf(
        "in-year" to "In-Year",
        "intent-to-amend" to "Intent to Amend",
        "intent-to-finalise" to "Intent to Finalise"
    )
    // Unlike the dialog flag below, this selection and isExpanded are not keyed, so they survive a
    // new calculations list. The default must stay one of typeKeys.
    val selectedType = remember { mutableStateOf("in-year") }
    val isExpanded = remember { mutableStateOf(false) }

    // Reset whenever the calculations list changes
    val isDialogVisible = remember(taxCalculations) { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        TaxCalculationsCardContent(
            taxCalculations,
            onSelectTaxCalculation,
            onGetHMRCAssist,
            isDialogVisible,
            onTriggerTaxCalculation,
            activeAccount,
            isExpanded,
            typeLabels,
            selectedType,
            typeKeys,
            this // Pass ColumnScope explicitly
        )
    }
}
