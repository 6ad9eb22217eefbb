/*
 * Holds fixed Compose content for an end-of-year panel: button labels, text-field labels, an error
 * label, a lazy-list item and a dialog body. Each value is a lambda stored in an object, so
 * callers pass the same instance every time instead of building a new lambda on each
 * recomposition.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared composable content for the end-of-year panel; each value is created once and reused.
object EndOfYearPanelLambdas {
    /**
     * The three "Change" labels have identical content but stay separate values; the RowScope
     * receiver means each can only be invoked inside a Row-scoped content slot.
     */
    val changeAccountingTypeLambda: @Composable RowScope.() -> Unit = { 
        Text("Change")
    }
    val changePeriodsOfAccountLambda: @Composable RowScope.() -> Unit = { 
        Text("Change")
    }
    val changeLateAccountingDateRuleLambda: @Composable RowScope.() -> Unit = { 
        Text("Change")
    }
    val newSummaryLambda: @Composable RowScope.() -> Unit = { 
        Text("New Adjustable Summary", textAlign = TextAlign.Center)
    }
    /**
     * Each item built from this lambda renders PropertySummaries.Content, without using anything
     * from the item scope.
     */
    val lazyItemLambda: @Composable LazyItemScope.() -> Unit = { 
        PropertySummaries.Content()
    }
    /**
     * Having no receiver, this and the other label lambdas fit any plain composable slot.
     */
    val accountingTypeLambda: @Composable () -> Unit = { 
        Text("Accounting Type")
    }
    val okLambda: @Composable RowScope.() -> Unit = { 
        Text("OK")
    }
    val invalidDateLambda: @Composable () -> Unit = { 
        Text("Invalid Date")
    }
    val startDateLambda: @Composable () -> Unit = { 
        Text("Start (YYYY-MM-DD)")
    }
    val endDateLambda: @Composable () -> Unit = { 
        Text("End (YYYY-MM-DD)")
    }
    val removeLambda: @Composable RowScope.() -> Unit = { 
        Text("Remove")
    }
    val addNewPeriodLambda: @Composable RowScope.() -> Unit = { 
        Text("Add New Period")
    }
    /**
     * Fills the available space inside 24dp padding; with a single child, the 16dp spacing adds no
     * gap.
     */
    val disapplyLambda: @Composable () -> Unit = { 
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                TitleMedium("Disapply or Withdraw from Late Accounting Date Rule")
            }
        }
    }
}
