/*
 * Shows an authority tax calculation in a scrolling dialog and, for an intent-to-finalise
 * calculation, offers the final declaration. showTaxCalculationDialog chooses the declaration text
 * and enables submit only when the calculation can be finalised and no wait on the authority is in
 * progress. CalculationContent renders the summary, every flattened figure and any messages. It is
 * drawn once on screen and once off screen for printing. figuresOf flattens JSON recursively into
 * label and text pairs: object keys become display names joined by slashes, array items get a
 * one-based number appended to the path, and nulls add nothing.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

/**
 * A tax calculation as the authority worked it out: its summary (what it is and the income tax
 * totals) and its details (every figure and message it holds). An intent-to-finalise calculation
 * can be declared from here, as the tax year's final declaration.
 */
@Composable
fun showTaxCalculationDialog(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    submissionProgress: SubmissionState,
    calculation: IndividualCalculation,
    onDeclare: (String, String) -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit,
) {
    val metadata = calculation.metadata
    // Only this exact type string enables the declaration. Any other type shows the calculation
    // read-only, with empty declaration text.
    val finalising = metadata.calculationType == "intent-to-finalise"
    // Submit passes the calculation's tax year and id to onDeclare. Print renders the same content
    // off screen into one image.
    showDialog(
        title = "Tax Calculation — ${activeAccount.displayName()}",
        width = 1000.dp,
        height = 800.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            if (finalising) HmrcValidation.declarationText(activeAccount.isAgent(), isTestMode) else "",
            enabled = finalising && submissionProgress !is SubmissionState.HmrcWait,
            onPrint = { onPrint(listOf(PrintHelper.renderToImage { CalculationContent(calculation, submissionProgress, finalising) })) },
            onSubmit = { onDeclare(metadata.taxYear, metadata.calculationId) },
            onBack = onDismiss,
        )
    ) {
        // The printed image comes from this same composable, so the printout matches what is
        // shown.
        CalculationContent(calculation, submissionProgress, finalising)
    }
}

/**
 * Also drawn by the print renderer, where its scroll state and scrollbar play no part in the
 * output.
 */
@Composable
private fun CalculationContent(calculation: IndividualCalculation, submissionProgress: SubmissionState, finalising: Boolean) {
    val metadata = calculation.metadata
    val scrollState = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(start = 24.dp, top = 16.dp, end = 32.dp, bottom = 16.dp).verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SectionTitle("Summary")
            LabelledValue("Type", metadata.calculationType)
            LabelledValue("Tax Year", metadata.taxYear)
            LabelledValue("Period", DateFormatter.formatRange(metadata.periodFrom, metadata.periodTo))
            LabelledValue("Calculated", DateFormatter.formatDateTime(metadata.calculationTimestamp))
            LabelledValue("Calculation ID", metadata.calculationId)
            // Lists the figures under taxCalculation.incomeTax, with labels that start below
            // incomeTax because the path starts empty. If taxCalculation is not an object or
            // either key is missing, nothing is listed.
            figuresOf(calculation.calculation?.get("taxCalculation")?.let { (it as? JsonObject)?.get("incomeTax") })
                .forEach { (label, value) -> LabelledValue(label, value) }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SectionTitle("Details")
            // Flattens the whole calculation object, so the income tax figures shown in the
            // summary appear here again under longer labels.
            figuresOf(calculation.calculation).forEach { (label, value) -> LabelledValue(label, value) }
            // The Messages section is drawn only when at least one primitive value sits under
            // messages.
            val messages = figuresOf(calculation.messages)
            if (messages.isNotEmpty()) {
                SectionTitle("Messages")
                messages.forEach { (label, value) -> LabelledValue(label, value) }
            }
            // The submission result is shown only for a calculation that can be declared.
            if (finalising) {
                ResultSection(submissionProgress)
            }
        }
        // Shares scrollState with the column and sits over the box's right edge, inside the
        // column's 32dp end padding.
        VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** Every value under the element, labelled by its path of names ("Income Tax / Total Taxable Income"). */
private fun figuresOf(element: JsonElement?, path: String = ""): List<Pair<String, String>> = when (element) {
    is JsonObject -> element.flatMap { (name, value) ->
        figuresOf(value, if (path.isEmpty()) HmrcValidation.toDisplayName(name) else "$path / ${HmrcValidation.toDisplayName(name)}")
    }
    is JsonArray -> element.flatMapIndexed { index, value -> figuresOf(value, "$path ${index + 1}") }
    is JsonNull, null -> emptyList()
    is JsonPrimitive -> listOf(path to element.content)
}
