package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp

// Customer info content, translated text and dropdown trailing icon helpers,
// and the dropdown state callbacks.

private object IncomeTaxTabPanel {

    // Value changes of the read-only field are ignored
    private fun checkString(input: String) {
    }

    // Content of the tax customer info card
    @Composable
    private fun taxCustomerInfoContent(isTest: Boolean, account: ActiveAccount, scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the name followed by the identifier in parentheses.
                showLabeledText("${account.displayName()} (${account.identifier()})")
                Spacer(Modifier.width(32.dp))
                Text(text = "Tax Year: ${account.taxYear()}")
            }
            // The canned-response note appears only when isTest is true and
            // FeatureFlags.isVerbose() returns false, so verbose test runs leave it out.
            if (isTest && !FeatureFlags.isVerbose()) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        AnnotatedString(
                            text = "Note. In test mode, HMRC Tax Calculations are canned responses and do not reflect your " +
                                    "other test mode submitted data.",
                            spanStyle = SpanStyle(color = noteTextColor())
                        )
                    )
                }
            }
        }
    }

    /**
     * Passes the requested value through unchanged, so this callback can both open and close the
     * menu.
     */
    private fun onExpandedChange(expanded: MutableState<Boolean>, value: Boolean) {
        setExpanded(expanded, value)
    }

    /**
     * Only ever closes the menu.
     */
    private fun dismissMenu(expanded: MutableState<Boolean>) {
        setExpanded(expanded, false)
    }

    // Stores the picked item and closes the menu
    private fun setValueAndResetFlag(
        clickResult: String,
        selected: MutableState<String>,
        expanded: MutableState<Boolean>
    ) {
        setSelected(selected, clickResult)
        setExpanded(expanded, false)
    }

    @Composable
    private fun translatedText(map: Map<String, String>, item: String) {
        // A missing key falls back to the item itself, so an untranslated entry still shows. With
        // map {"a" to "A"}, item "a" shows "A" and item "b" shows "b".
        val disp = map[item] ?: item
        Text(text = disp)
    }

    @Composable
    private fun DropdownTrailingIcon(expanded: MutableState<Boolean>) {
        // The arrow reads the same expanded state that the open, dismiss and pick callbacks write,
        // so it follows the menu.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded(expanded))
    }

}
