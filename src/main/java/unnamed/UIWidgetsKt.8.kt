package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row of data-title text and filter chips, where the chips are hidden by exclusion or by the
// display control.
@Composable
fun DataTitleChipButtonsRow(
    titles: List<String>,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    excludeChipList: List<String> = listOf("hideUnchanged")
) {
    Row (
        modifier = Modifier
            .padding(start = 16.dp, end = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ){
        // titles needs at least three entries: [0] goes on the left, [1] is right-aligned in a
        // fixed 240dp box, and [2] follows the chips. A shorter list throws
        // IndexOutOfBoundsException.
        TitleLarge(titles[0], Modifier.width(320.dp))
        Row (modifier = Modifier.width(240.dp),
           horizontalArrangement = Arrangement.End,
           verticalAlignment = Alignment.Top,
        ){
            TitleLarge(titles[1])
        }
        // This is the only weighted child of the outer Row, so it takes all leftover width
        // whatever the 0.2 value, pushing the chip row to the end.
        Spacer(modifier = Modifier.weight(0.2f))
        // hideAll removes all four chips, but titles[2] is still drawn.
        Row (
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ){
            // The default excludeChipList leaves this chip out, so callers must pass a list
            // without "hideUnchanged" (for example an empty one) to show it. The chip is selected
            // when the flag is false, so selected means "shown".
            if (excludeChipList.contains("hideUnchanged").not() &&
                !displayControl.hideAll){
                FilterChip(
                    selected = !displayControl.hideUnchanged,
                    onClick = { toggleFlagFirst(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.instance.hideUnchangedLabel,
                    leadingIcon = if (!displayControl.hideUnchanged) {
                        WidgetLambdas.instance.hideUnchangedIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )}
            // Like the first chip, selection is the negation of the hide flag, and the icon
            // appears only while selected.
            if (excludeChipList.contains("hideNotPresent").not() && !displayControl.hideAll) {
                FilterChip(
                    selected = !displayControl.hideNotPresent,
                    onClick = { toggleFlagSecond(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.instance.hideNotPresentLabel,
                    leadingIcon = if (!displayControl.hideNotPresent) {
                        WidgetLambdas.instance.hideNotPresentIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            if (excludeChipList.contains("path").not() && !displayControl.hideAll) {
                FilterChip(
                    selected = displayControl.showFilePath,
                    onClick = { toggleFlagThird(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.instance.pathLabel,
                    leadingIcon = if (displayControl.showFilePath) {
                        WidgetLambdas.instance.showFilePathIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            // Unlike the other three chips, this one uses the secondary container colours.
            if (excludeChipList.contains("sheetName").not() && !displayControl.hideAll) {
                FilterChip(
                    selected = displayControl.showSheetName,
                    onClick = { toggleFlagFourth(onDisplayControlChange, displayControl) },
                    label = WidgetLambdas.instance.nameLabel,
                    leadingIcon = if (displayControl.showSheetName) {
                        WidgetLambdas.instance.showSheetNameIcon
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                )
            }
            TitleLarge(titles[2])
        }
    }
}
