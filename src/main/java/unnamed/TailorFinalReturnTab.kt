/*
 * Shows the screen where the user picks which sections the final Self Assessment return for the
 * account's working tax year should cover. TailorFinalReturnTab reads the saved FinalReturnConfig
 * through the ActiveAccount.config extension and shows the account and obligation details. Below
 * them is a scrollable list of ConfigCheckbox rows, one per section. Ticking a box sends a changed
 * copy of the config out through onConfigChange, and pressing a ticked row's button sends that
 * row's label out through onSelected. The screen holds no config state of its own, so the caller
 * must store each change and recompose with the updated account before the tick shows.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.FinalReturnConfig

/**
 * Stateless apart from scroll position: every displayed value comes from activeAccount and
 * obligation, and every user action leaves through the two callbacks.
 */
@Composable
fun TailorFinalReturnTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligations.Obligation,
    isTestMode: Boolean,
    onConfigChange: (FinalReturnConfig) -> Unit,
    onSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same ScrollState is attached to the section list below, so only scrolling that list
    // moves it; the title and account details above stay fixed.
    val scrollState = rememberScrollState()
    // Latches once the section list has been scrolled to the end
    val scrolledToBottom = remember { mutableStateOf(false) }
    // OR-ing with the previous value keeps the flag true once it has been set, even if the user
    // scrolls back up. When the list fits without scrolling, maxValue is 0 and value is 0, so the
    // flag is already true on the first composition that has measured the list.
    scrolledToBottom.value = scrolledToBottom.value || scrollState.value >= scrollState.maxValue
    // With nothing saved for this tax year, the rows show FinalReturnConfig() defaults, and the
    // first toggle sends a config built from those defaults with one field changed.
    val config = activeAccount.config() ?: FinalReturnConfig()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row {
            Text("Tailor your Final Self Assessment Return", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName())
        }
        // Caps the label and value block at 400dp wide so the pairs stay close together on wide
        // windows.
        Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
            LabelledValue("NI#", activeAccount.nino)
            LabelledValue("Period", obligation.period)
            LabelledValue("Due by", obligation.dueDate)
            LabelledValue("Status", obligation.status)
        }
        // Separates the fixed header area from the section list; only the Column that follows
        // scrolls.
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))
        Text("Select the appropriate sections for your Final Self Assessment Return", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        // Rows appear in the order written here, and onSelected receives the label string exactly
        // as written. Editing a label therefore changes the value the caller receives for that
        // section.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.verticalScroll(scrollState).padding(horizontal = 16.dp)) {
            // Each toggle copies the whole config with one field changed and hands it to onConfigChange.
            // No local copy is kept, so a box shows a change only after the caller feeds it back
            // through activeAccount.
            ConfigCheckbox(label = "Savings Income", value = config.savingsIncome, help = "Did you receive interest from any UK bank or building society accounts or interest from any overseas bank accounts, foreign building societies, or offshore loan agreements?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(savingsIncome = it)) })
            ConfigCheckbox(label = "PAYE Employment", value = config.payeEmployment, help = "Were you an employee, company director, office holder, or agency worker during this tax year?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(payeEmployment = it)) })
            ConfigCheckbox(label = "UK Dividends", value = config.ukDividends, help = "Did you receive dividend payments from company shares, unit trusts, or open-ended investment companies (OEICs)?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(ukDividends = it)) })
            ConfigCheckbox(label = "State Pension / Benefits", value = config.statePension, help = "Did you receive any UK state pensions, annuities, or benefits?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(statePension = it)) })
            ConfigCheckbox(label = "Foreign Pensions", value = config.foreignPensions, help = "Did you receive any income from foreign pensions or make contributions to an overseas pension scheme?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(foreignPensions = it)) })
            ConfigCheckbox(label = "Foreign Income", value = config.foreignIncome, help = "Did you receive any other income from a foreign country?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(foreignIncome = it)) })
            // implemented = false only adds the "Implementation Pending" tooltip. The box still
            // toggles, the field is still saved, and once ticked the button still calls
            // onSelected.
            ConfigCheckbox(label = "Partner Income", value = config.partnerIncome, help = "Are you a member of a registered business partnership or Limited Liability Partnership (LLP)?",
                implemented = false, onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(partnerIncome = it)) })
            ConfigCheckbox(label = "Foreign Dividends", value = config.foreignDividends, help = "Did you receive any dividends from overseas companies, foreign investment funds, or offshore unit trusts?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(foreignDividends = it)) })
            ConfigCheckbox(label = "Pension Charges", value = config.privatePensionCharges, help = "Are any pension charges due from contributions exceeding the allowances or to foreign pensions?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(privatePensionCharges = it)) })
            ConfigCheckbox(label = "Pension Reliefs", value = config.pensionReliefs, help = "Are you claiming any tax reliefs from from contributions to a pension?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(pensionReliefs = it)) })
            ConfigCheckbox(label = "CIS", value = config.cis, help = "Were you a subcontractor in the construction industry who had tax deducted from payments by contractors?",
                implemented = false, onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(cis = it)) })
            ConfigCheckbox(label = "Charitable Giving", value = config.charitableGiving, help = "Did you give money to charity and claim Gift Aid, or did you donate shares, land, or buildings to charity?",
                implemented = false, onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(charitableGiving = it)) })
            ConfigCheckbox(label = "Capital Gains", value = config.capitalGains, help = "Did you sell, give away, or otherwise dispose of any chargeable assets during this tax year?",
                implemented = false, onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(capitalGains = it)) })
            ConfigCheckbox(label = "Student Loan", value = config.studentLoan, help = "Are you liable to repay a student loan or postgraduate loan?",
                implemented = false, onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(studentLoan = it)) })
            ConfigCheckbox(label = "Marriage Allowance", value = config.marriageAllowance, help = "Do you want to transfer part of your Personal Allowance to your spouse or civil partner, or are you receiving a transfer from them?",
                implemented = false, onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(marriageAllowance = it)) })
            ConfigCheckbox(label = "Voluntary Class 2 NI", value = config.voluntaryClass2NI, help = "If your self-employment profits are below the Small Profits Threshold, do you want to pay Class 2 NICs voluntarily to protect your State Pension and benefits?",
                implemented = false, onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(voluntaryClass2NI = it)) })
            // The threshold in this help text is fixed wording and is not read from the config or
            // the obligation.
            ConfigCheckbox(label = "High Income Child Benefit", value = config.highIncomeChildBenefit, help = "Did you or your partner receive Child Benefit payments, and did either of you have an individual income over £60,000 during this tax year?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(highIncomeChildBenefit = it)) })
            ConfigCheckbox(label = "Winter Fuel Payment", value = config.winterFuelPayment, help = "Did you receive a Winter Fuel payment during this tax year?",
                onSelected = { onSelected(it) }, onChange = { onConfigChange(config.copy(winterFuelPayment = it)) })
        }
    }
}

/**
 * The opt-in is needed because TooltipBox and its state and position helpers are experimental
 * Material3 APIs. The row draws a checkbox, a section button and help text. A null value is
 * treated like false, so a section never saved appears unticked. Ticking it sends true through
 * onChange, which turns the saved null into true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfigCheckbox(label: String, value: Boolean?, help: String, implemented: Boolean = true, onSelected: (String) -> Unit, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // For implemented sections the tooltip lambda emits nothing, so no tooltip appears. For
        // pending ones the plain tooltip is anchored above the checkbox.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
            tooltip = { if (!implemented) { PlainTooltip { Text("Implementation Pending") } } },
            state = rememberTooltipState()
        ) { Checkbox(checked = value == true, onCheckedChange = onChange) }
        Spacer(Modifier.width(8.dp))
        // The button is enabled only while the section is ticked, so onSelected fires only for
        // sections the user has turned on. For example, value null or false disables it, and value
        // true enables it. The fixed 190dp text width keeps every button the same width, so the
        // help texts line up in one column.
        Button(onClick = { onSelected(label) }, enabled = value == true) { Text(text = label, modifier = Modifier.width(190.dp), fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(8.dp))
        // fillMaxWidth gives the help text whatever width is left after the checkbox, the button
        // and the spacers, so long questions wrap within the row instead of pushing it wider.
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) { Text(help) }
    }
}

/** The sections chosen for the final return of the tax year that is worked on; null until some are saved. */
fun ActiveAccount.config(): FinalReturnConfig? = (client?.finalReturnConfigs ?: account.finalReturnConfigs)?.get(taxYear())
