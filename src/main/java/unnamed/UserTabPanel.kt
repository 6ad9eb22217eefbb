/*
 * Builds the user tab as three stacked cards: the app account with logout, the HMRC account
 * overview, and the data source files. The HMRC card holds the tax-year menu, the switch or
 * agent-logout button, and a scrolling table of return rows. UserTabPanel measures its space with
 * BoxWithConstraints and hands the HMRC card a height budget for those rows. HmrcAccountRows then
 * sizes its scrolling box to the smaller of that budget and an estimate from the row count. Every
 * action goes out through caller callbacks. The only local state is the menu flag and the scroll
 * positions. Null inputs show waiting text or a spinner.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import kotlin.time.Clock

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.NiReturnsState
import uk.co.norviria.pcitsabridge.data.VatAccountState

/**
 * All callbacks pass unchanged to the cards. isTestMode only adds the warning to the HMRC card
 * title.
 */
@Composable
fun UserTabPanel(
    user: UserSession?,
    activeAccount: ActiveAccount?,
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    isTestMode: Boolean,
    dataSourcePaths: List<FilePair>,
    onLogout: () -> Unit,
    onSelectTab: (String) -> Unit,
    onSelectDataSource: () -> Unit,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit,
    onLogoutAgent: () -> Unit,
) {
    // BoxWithConstraints is what exposes maxHeight for the row-height budget below.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Capped at 1200dp so the cards do not stretch across very wide windows.
        Column(
            modifier = Modifier.widthIn(max = 1200.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            // This card gets no height budget; only the HMRC rows are constrained.
            AppAccountCard(user, activeAccount, onLogout)
            // For example, with maxHeight 800dp and two data files the rows get 800 - (260 + 100 +
            // 80) = 360dp. Many files on a short window make this negative, so the floor of 80dp
            // keeps at least one row visible.
            HmrcAccountCard(
                // Height left for the account rows once the other cards are laid out
                rowsMaxHeight =
                    (
                        this@BoxWithConstraints.maxHeight -
                            (
                                2 * 130.dp + 50.dp * dataSourcePaths.size + 80.dp
                            )
                    ).coerceAtLeast(80.dp),
                activeAccount = activeAccount,
                niReturnsState = niReturnsState,
                vatAccountState = vatAccountState,
                isTestMode = isTestMode,
                onSelectTab = onSelectTab,
                onSelectNewTaxYear = onSelectNewTaxYear,
                onManageAccounts = onManageAccounts,
                onLogoutAgent = onLogoutAgent,
            )
            // This card grows with each file, which is why the row budget above subtracts 50dp per
            // entry in dataSourcePaths.
            DataSourceCard(dataSourcePaths, onSelectDataSource)
        }
    }
}

/**
 * A null user shows only the waiting text. A null activeAccount still shows the user line, with
 * both statuses null and so an empty status text.
 */
@Composable
fun AppAccountCard(
    user: UserSession?,
    activeAccount: ActiveAccount?,
    onLogout: () -> Unit,
) {
    // Same width, elevation and padding as the other two cards, so the three line up.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (user == null) {
                Text("Waiting for user login")
            } else {
                CardTitle("100PcMTD User")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The auth key comes first, then the email in parentheses.
                    Text("${user.authKey}  (${user.email})", fontSize = 18.sp)
                    val rawTrialStatus = activeAccount?.trialStatus()
                    val vatFreeStatus = activeAccount?.vatFreeStatus()
                    // Trial status takes precedence over VAT-free status. When neither is set the
                    // text is empty, but it still takes the weighted space so the logout button
                    // stays at the right.
                    val trialStatus =
                        when {
                            // not null, not blank
                            !rawTrialStatus.isNullOrBlank() ->
                                if (user.subscriptionStatus == "Free Early Adopter") {
                                    "Early Adopter: First year free"
                                } else {
                                    "Free Trial for Quarters 1, 2 and 3"
                                }
                            // Reached only when the trial status is null or blank. For example, a
                            // blank trial and a non-blank VAT status give "Free forever for VAT
                            // reporting".
                            !vatFreeStatus.isNullOrBlank() -> "Free forever for VAT reporting"
                            else -> ""
                        }
                    // Kept to one line and cut with an ellipsis, so a long status never pushes the
                    // logout button onto a new line.
                    Text(
                        trialStatus,
                        modifier = Modifier.weight(1f),
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The 180dp minimum matches the other action buttons on this tab.
                    Button(onClick = onLogout, modifier = Modifier.widthIn(min = 180.dp)) {
                        Text("Log Out of\n100PcMTD", textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * rowsMaxHeight is used only by the rows table; the title and button rows above it take their
 * natural height.
 */
@Composable
fun HmrcAccountCard(
    rowsMaxHeight: Dp,
    activeAccount: ActiveAccount?,
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    isTestMode: Boolean,
    onSelectTab: (String) -> Unit,
    onSelectNewTaxYear: (String) -> Unit,
    onManageAccounts: () -> Unit,
    onLogoutAgent: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Without an active account, neither the buttons nor the return rows are composed, so
            // no callback can fire from this card.
            if (activeAccount == null) {
                Text("Waiting for account selection")
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    CardTitle("HMRC Account Overview")
                    // The agent's name is shown only for agent accounts; agent() is not called
                    // otherwise.
                    if (activeAccount.isAgent()) {
                        Spacer(modifier = Modifier.width(24.dp))
                        Text("Agent ${activeAccount.agent().name}")
                    }
                    // Shown in the theme's error colour so the mode stands out beside the title.
                    if (isTestMode) {
                        Text(
                            "Test Mode Active",
                            modifier = Modifier.padding(start = 24.dp),
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Read once and used both for the status text and to enable the tax-year
                        // button.
                        val rawTrialStatus = activeAccount.trialStatus()
                        val vatFreeStatus = activeAccount.vatFreeStatus()
                        Text(activeAccount.displayName(), fontSize = 18.sp)
                        // Only non-blank statuses are joined. With both present the text reads
                        // "trial, vat". With neither, no spacer or parentheses are shown.
                        val statusText =
                            listOf(rawTrialStatus, vatFreeStatus)
                                .filter { !it.isNullOrBlank() }
                                .joinToString(", ")
                        if (statusText.isNotBlank()) {
                            Spacer(modifier = Modifier.width(12.dp))
                            Text("($statusText)", fontSize = 16.sp)
                        }
                        // The weighted spacer pushes the tax-year and account buttons to the right
                        // edge.
                        Spacer(modifier = Modifier.weight(1f))
                        // Menu state is local to this composable and resets when it leaves
                        // composition.
                        var menuOpen by remember { mutableStateOf(false) }
                        Box {
                            // The tax-year button is enabled only while the trial status is
                            // non-blank. Otherwise the menu cannot open, though the current tax
                            // year is still shown.
                            OutlinedButton(
                                onClick = { menuOpen = true },
                                enabled = !rawTrialStatus.isNullOrBlank(),
                                colors =
                                    ButtonDefaults.outlinedButtonColors(
                                        contentColor = MaterialTheme.colorScheme.primary,
                                    ),
                            ) {
                                Text("Tax Year: ${activeAccount.taxYear()}", fontSize = 16.sp)
                            }
                            // Placed in the same Box as the button so the menu opens from it.
                            DropdownMenu(
                                expanded = menuOpen,
                                onDismissRequest = { menuOpen = false },
                            ) {
                                // The year list is rebuilt from the system clock each time the
                                // menu content composes.
                                val taxYears = getTaxYears()
                                taxYears.forEach { taxYear ->
                                    val selectTaxYear =
                                        remember(
                                            onSelectNewTaxYear,
                                            taxYear,
                                        ) {
                                            {
                                                onSelectNewTaxYear(taxYear)
                                                // The menu closes after a year is chosen, just as it
                                                // does on dismiss.
                                                menuOpen = false
                                            }
                                        }
                                    DropdownMenuItem(
                                        text = {
                                            Text(taxYear)
                                        },
                                        onClick = selectTaxYear,
                                    )
                                }
                            }
                        }
                        // Fixed gap between the tax-year button and the account button.
                        Spacer(modifier = Modifier.width(48.dp))
                        // Agent sessions with a client end the client session, while other users
                        // switch accounts instead.
                        if (activeAccount.isAgent() && activeAccount.client != null) {
                            Button(onClick = onLogoutAgent, modifier = Modifier.widthIn(min = 180.dp)) {
                                Text("Logout Agent Client")
                            }
                        } else {
                            Button(onClick = onManageAccounts, modifier = Modifier.widthIn(min = 180.dp)) {
                                Text("Switch Accounts")
                            }
                        }
                    }
                }
                // The budget computed in UserTabPanel reaches the rows here unchanged.
                HmrcAccountRows(niReturnsState, vatAccountState, onSelectTab, maxHeight = rowsMaxHeight)
            }
        }
    }
}

@Composable
fun HmrcAccountRows(
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    onSelectTab: (String) -> Unit,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // A null NI state counts as zero returns; the content then shows the loading row instead.
    val niReturnCount = niReturnsState?.bsToIEReturnDetails?.size ?: 0
    // VAT contributes at most one row, and only once vatObs is present.
    val vatReturnCount = if (vatAccountState?.vatObs != null) 1 else 0
    // A fixed per-row estimate; the real rows may be taller or shorter.
    val approxRowHeight = 60.dp
    // At least one row's height is reserved, so the loading row still gets 60dp when there are no
    // returns. For example, three NI returns plus VAT estimate 240dp.
    val estimatedHeight =
        (approxRowHeight * (niReturnCount + vatReturnCount).coerceAtLeast(1))
    // The smaller of estimate and budget is used. With a 240dp estimate and a 200dp budget the box
    // is 200dp and the rows scroll.
    val rowsHeight =
        if (estimatedHeight < maxHeight) {
            estimatedHeight
        } else {
            maxHeight
        }
    // Shared by the scrolling column and the scrollbar below.
    val rowsScrollState = rememberScrollState()

    // heightIn only caps the height, so fewer rows still shrink the box.
    Box(
        modifier = modifier.heightIn(max = rowsHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 12dp end padding keeps the text clear of the scrollbar drawn over the box's right
        // edge.
        Column(
            modifier =
                Modifier
                    .verticalScroll(rowsScrollState)
                    .padding(end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HmrcAccountRowsContent(niReturnsState, vatAccountState, onSelectTab)
        }
        // matchParentSize makes the scrollbar exactly as tall as the capped box, aligned to its
        // right edge.
        VerticalScrollbar(
            rememberScrollbarAdapter(rowsScrollState),
            modifier = Modifier.align(Alignment.CenterEnd).matchParentSize(),
        )
    }
}

/**
 * Shows either the loading row or a table of return rows built from both states.
 */
@Composable
private fun HmrcAccountRowsContent(
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    onSelectTab: (String) -> Unit,
) {
    // The loading row stays until both NI and VAT state have arrived, even if one is already
    // present.
    if (niReturnsState == null || vatAccountState == null) {
        Row(
            horizontalArrangement = Arrangement.Absolute.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Fetching latest details...")
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    } else {
        // Theme colours are read here and passed in as plain arguments. tabButtonAsText and
        // onSelectTab go to buildRows unchanged.
        val rows =
            buildRows(
                niReturnsState,
                vatAccountState,
                MaterialTheme.colorScheme.error,
                MaterialTheme.colorScheme.onSurfaceVariant,
                tabButtonAsText = true,
                onSelectTab = onSelectTab,
            )
        // These work out to 256dp, 280dp and 280dp for the three columns.
        val hmrcAccountColWeights =
            listOf(
                16.dp * 16f,
                35.dp * 8f,
                35.dp * 8f,
            )
        // The Dp list sets the three column widths for CompactTable.
        CompactTable(rows, hmrcAccountColWeights)
    }
}

/**
 * Lists the selected files and offers the change action. The whole card's height grows with the
 * number of files.
 */
@Composable
fun DataSourceCard(
    dataSourcePaths: List<FilePair>,
    onSelectDataSource: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is shown even when no files are selected.
            CardTitle("Data Source Files")
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight keeps the change button at the right however long the names are.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An empty list shows a placeholder rather than a blank column.
                    if (dataSourcePaths.isEmpty()) {
                        Text("No data source files selected")
                    } else {
                        // Only each entry's fileName is shown, one line each, cut with an
                        // ellipsis.
                        dataSourcePaths.forEach { filePair ->
                            Text(filePair.fileName, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
                // The button only calls onSelectDataSource; the caller picks the files and passes
                // new paths back.
                Button(onClick = onSelectDataSource, modifier = Modifier.widthIn(min = 180.dp)) {
                    Text("Change Data Source Files", textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * Builds the tax-year menu entries, newest first.
 */
private fun getTaxYears(): List<String> {
    // The current year comes from the system default time zone, so around New Year the list can
    // differ between machines.
    val currentYear =
        Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .year
    // Tax years always start at the 2025-04-06 boundary and step a year at a time up to, but not
    // including, 6 April of the year after next. With a current year of 2026 the end is
    // 2028-04-06, giving 2025, 2026 and 2027 starts. A current year before 2024 gives an empty
    // list.
    var taxYearStart = LocalDate(2025, 4, 6)
    val end = LocalDate(currentYear + 2, 4, 6)
    val taxYears = mutableListOf<String>()
    while (taxYearStart < end) {
        // Entries are formatted by DateFormats.DateFormatter, so the menu text and the value given
        // to onSelectNewTaxYear share that format.
        taxYears.add(DateFormats.DateFormatter.format(taxYearStart))
        // Adding a year to 6 April always lands on 6 April, since that day exists in every year.
        taxYearStart = taxYearStart.plus(1, DateTimeUnit.YEAR)
    }
    // Reversed so the latest tax year is listed first in the menu.
    return taxYears.reversed()
}
