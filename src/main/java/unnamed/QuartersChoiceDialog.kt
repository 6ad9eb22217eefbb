/*
 * Lets the user choose Standard or Calendar quarterly periods for a business and passes the choice
 * on as a lowercase string. The dialog holds its own selection, starting from the stored choice,
 * and fills that option's button. A check icon marks the stored choice from businessDetail
 * instead. Clicking the outlined option updates the local selection at once and calls
 * onSelectNewQuarterChoice. Saving the choice and closing the dialog are left to the callers.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.BusinessDetail

@Composable
fun QuartersChoiceDialog(
    businessDetail: BusinessDetail,
    onSelectNewQuarterChoice: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The title names the business type shown in businessDetail.
    AppDialog.showDialog(
        title = "Change Accounting Period ${businessDetail.typeOfBusiness}",
        width = 700.dp,
        height = 500.dp,
        onDismiss = onDismiss
    ) {
        // These labels are matched, ignoring case, against the stored and selected values, and
        // lowercased when sent.
        val options = listOf("Standard", "Calendar")

        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // This is the stored choice, recomputed from businessDetail on every recomposition; it drives only
            // the check icon, not which button is filled.
            val accountingPeriod = ReportingType.fromValue(businessDetail.quarterlyTypeChoice?.quarterlyPeriodType)
            // remember has no key, so this local selection starts from the stored choice once and
            // survives recomposition even if businessDetail changes later. A null choice renders as "null"
            // below and matches neither option, so both buttons show as outlined.
            var selectedPeriod by remember { mutableStateOf(businessDetail.quarterlyTypeChoice?.quarterlyPeriodType) }
            // The explanatory texts are fixed and don't depend on the current choice.
            TitleMedium("Select your accounting periods")
            Text(text = "Since this is the first quarterly update for the tax year, you may elect to use either Calendar or Standard period dates to align with your accounts data.")
            Text(text = "Standard dates: 6th April to the 5th day of every 3rd Month.")
            Text(text = "Calendar dates: 1st April to the day before the 1st day of every 3rd Month.")
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Make your choice here:")
                // Each option draws one button, filled when it is the local selection and outlined
                // otherwise.
                options.forEach { option ->
                    val isSelected = selectedPeriod.toString().equals(option, ignoreCase = true)
                    // Compares the stored choice's string form with the label, ignoring case; a
                    // check shows only on a match.
                    val isHighlighted = accountingPeriod.toString().equals(option, ignoreCase = true)

                    // The selected option's button does nothing on click, so choosing the current
                    // option again never calls onSelectNewQuarterChoice.
                    if (isSelected) {
                        // Both button kinds share the 220dp width, so the row keeps its layout
                        // when the selection swaps.
                        Button(
                            onClick = {},
                            modifier = Modifier.width(220.dp)
                        ) {
                            // The icon and its 6dp gap come before the label, only on the stored
                            // choice.
                            if (isHighlighted) {
                                Icon(
                                    Icons.Filled.Check,
                                    null,
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                            }
                            Text(option, fontSize = 14.sp)
                        }
                    } else {
                        // Local state is set first so the buttons swap at once. The callback gets
                        // the lowercased label, e.g. "Calendar" becomes "calendar".
                        OutlinedButton(
                            onClick = {
                                selectedPeriod = option
                                onSelectNewQuarterChoice(option.lowercase())
                            },
                            modifier = Modifier.width(220.dp)
                        ) {
                            // Same check mark as on the filled button, so the stored choice stays
                            // marked after another is picked.
                            if (isHighlighted) {
                                Icon(
                                    Icons.Filled.Check,
                                    null,
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                            }
                            Text(option, fontSize = 14.sp)
                        }
                    }
                }
            }
            // This note is fixed text; nothing here checks whether a quarterly update has already
            // been submitted.
            Text(text = "Note. Once you have submitted a quarterly update, you cannot change this choice until the next tax year. Also, the start of this year will align with the previous year's choice and end date.")
        }
    }
}
