/*
 * Shows a dialog for processing a final return, in which a string held in Compose state picks the
 * tab that is drawn and the "Configure" tab switches to the others through its onSelected
 * callback. FinalReturnTabsDialog reads the selected account, keys the tab state on its accountId
 * and wraps DialogContent in AppDialog, and TabsColumnContent maps each title to a screen. Each
 * data tab collects one view-model flow, passes its current value to its screen and hands over a
 * save lambda. That lambda reads the same State again when invoked and sends it, with the account
 * id and tax year, to one view-model method.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.FinalReturnConfig
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentsDataModel
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel

@Composable
fun FinalReturnTabsDialog(
    appModel: ForeignPropertyViewModel,
    obligation: FinalDeclarationObligations.Obligation,
    onDismiss: () -> Unit
) {
    // collectAsState subscribes this composition to the selection, so choosing another account
    // recomposes the dialog and, through the remember key below, resets the tab.
    val selectedAccount = appModel.clientSelection.collectAsState()
    // With no selected account the function returns before AppDialog is called, so no dialog is
    // drawn and onDismiss is not passed on until a selection exists.
    val account = getSelectedAccount(selectedAccount) ?: return
    // Back to the configuration tab whenever another account is selected
    val activeTab = remember(account.accountId) { mutableStateOf("Configure") }
    // activeTab is passed down as the MutableState itself rather than its value, so tabs deep in
    // the content can write to it and the change drives the next recomposition.
    AppDialog.showDialog("Process Final Return", null, 1200.dp, 1000.dp, false, onDismiss, null) {
        DialogContent(obligation, appModel, activeTab, account, selectedAccount)
    }
}

@Composable
private fun DialogContent(
    obligation: FinalDeclarationObligations.Obligation,
    appModel: ForeignPropertyViewModel,
    tabTitle: MutableState<String>,
    account: ActiveAccount,
    selectedAccount: State<ActiveAccount?>
) {
    Column(Modifier.fillMaxSize()) {

        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface),
            verticalAlignment = Alignment.CenterVertically
        ) {
            //Body Column
            Card(
                Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceDim)
            ) {
                // TabsColumnContent is declared on ColumnScope, and Card's content lambda supplies
                // that receiver, so it can only be called from inside a column-scoped block like
                // this one.
                TabsColumnContent(
                    obligation,
                    appModel,
                    tabTitle,
                    account,
                    selectedAccount,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.TabsColumnContent(
    obligation: FinalDeclarationObligations.Obligation,
    appModel: ForeignPropertyViewModel,
    tabTitle: MutableState<String>,
    account: ActiveAccount,
    selectedAccount: State<ActiveAccount?>
) {
    // Reading the value here makes this composable recompose whenever selectTab or resetTab writes
    // a new title. Titles are matched exactly, so a title that differs by case or spacing lands in
    // the else branch and is reset.
    when (getTabTitle(tabTitle)) {
        "Configure" -> {
            // Rereads the selection instead of using account. The !! throws a NullPointerException
            // if the selection is null during this recomposition.
            val currentAccount = getSelectedAccount(selectedAccount)!!
            // onSelected stores whatever string the tab reports, so it must equal one of the
            // branch labels in this when. onDismiss only switches back to Configure and does not
            // close the dialog.
            TailorFinalReturnTab(
                activeAccount = currentAccount,
                obligation = obligation,
                isTestMode = appModel.isTestMode(),
                onConfigChange = { config -> saveConfig(appModel, config) },
                onSelected = { tabTitle.selectTab(it) },
                onDismiss = { tabTitle.resetTab() }
            )
        }

        "Savings Income" -> {
            // The savings tab needs two flows. The save lambda below reads both States when it
            // runs, so it sends the newest emitted values rather than those captured at
            // composition.
            val incomeState = appModel.savingsIncome.collectAsState()
            val detailsState = appModel.savingsDetails.collectAsState()
            UKInterestTab(
                account,
                obligation,
                getSavingsIncome(incomeState),
                getSavingsDetails(detailsState),
                { saveSavingsIncome(appModel, account, incomeState, detailsState) }
            )
        }

        "UK Dividends" -> {
            // Each data branch from here on follows one pattern: collect a flow, show its current
            // value, and save by rereading the same State when the lambda runs.
            val dividendsState = appModel.ukDividends.collectAsState()
            UKDividendsTab(
                account,
                obligation,
                getUkDividends(dividendsState),
                { saveUkDividends(appModel, account, dividendsState) }
            )
        }

        "Foreign Dividends" -> {
            val dividendsState = appModel.foreignDividends.collectAsState()
            ForeignDividendsTab(
                account, obligation,
                getForeignDividends(dividendsState),
                { saveForeignDividends(appModel, account, dividendsState) }
            )
        }

        "State Pension / Benefits" -> {
            // The value passed to the screen may be null before the flow has emitted. The save
            // helper passes that null on unchanged.
            val benefitsState = appModel.stateBenefits.collectAsState()
            renderStateBenefits(
                account, obligation,
                getStateBenefits(benefitsState),
                { saveStatePension(appModel, account, benefitsState) }
            )
        }

        "PAYE Employment" -> {
            val employmentsState = appModel.employments.collectAsState()
            EmploymentsTab(
                account, obligation,
                getEmployments(employmentsState),
                { savePaye(appModel, account, employmentsState) }
            )
        }

        "Foreign Pensions" -> {
            val pensionsState = appModel.foreignPensions.collectAsState()
            ForeignPensionsTab(
                account, obligation,
                getForeignPensions(pensionsState),
                { saveForeignPensions(appModel, account, pensionsState) }
            )
        }

        "Foreign Income" -> {
            val incomeState = appModel.foreignIncomes.collectAsState()
            showForeignIncomesTab(
                account, obligation,
                getForeignIncome(incomeState),
                { saveForeignIncome(appModel, account, incomeState) }
            )
        }

        "Pension Charges" -> {
            val chargesState = appModel.pensionCharges.collectAsState()
            PensionChargesTab(
                account, obligation,
                getPensionCharges(chargesState),
                { savePensionCharges(appModel, account, chargesState) }
            )
        }

        "Pension Reliefs" -> {
            val reliefsState = appModel.pensionReliefs.collectAsState()
            PensionReliefsTab(
                account, obligation,
                getPensionReliefs(reliefsState),
                { savePensionReliefs(appModel, account, reliefsState) }
            )
        }

        "Charitable Giving" -> {
            val givingState = appModel.charitableGiving.collectAsState()
            CharitableGivingTab(
                account, obligation,
                getCharitableGiving(givingState),
                { saveCharitableGiving(appModel, account, givingState) }
            )
        }

        "High Income Child Benefit" -> {
            // This tab and Winter Fuel Payment use save helpers that skip the view-model call when
            // the value is null. The other save helpers forward null as it is.
            val benefitState = appModel.highIncomeChildBenefit.collectAsState()
            HighIncomeChildBenefitTab(
                account, obligation,
                getHighIncomeChild(benefitState),
                { saveHighIncomeChild(benefitState, appModel, account) }
            )
        }

        "Winter Fuel Payment" -> {
            val fuelState = appModel.winterFuel.collectAsState()
            WinterFuelPaymentTab(
                account, obligation,
                getWinterFuel(fuelState),
                { saveWinterFuel(fuelState, appModel, account) }
            )
        }

        else -> {
            // This runs during composition for any title without a branch. Resetting the state
            // then recomposes into the Configure tab, and the message is passed to showMessage again
            // on each such pass.
            appModel.showMessage("Not implemented yet!")
            tabTitle.resetTab()
        }
    }
}

/**
 * Yields null until the view model publishes a selection. Both callers depend on this: one returns
 * early, the other asserts non-null.
 */
private fun getSelectedAccount(state: State<ActiveAccount?>) = state.value

/**
 * Unlike the tab save helpers, this passes neither account id nor tax year, only the config
 * received from the Configure tab.
 */
private fun saveConfig(appModel: ForeignPropertyViewModel, config: FinalReturnConfig) {
    appModel.saveFinalReturnConfig(config)
}

/**
 * selectTab and resetTab both go through setTabTitle, so every tab change is a single write to the
 * same state and no check is made on the string.
 */
private fun MutableState<String>.selectTab(s: String) {
    this.setTabTitle(s)
}

/**
 * "Configure" must stay identical to the first branch label and to the initial value in
 * FinalReturnTabsDialog, or resetting would fall into the else branch.
 */
private fun MutableState<String>.resetTab() {
    this.setTabTitle("Configure")
}

/**
 * Called during composition, so the read registers tabTitle as a dependency of TabsColumnContent.
 */
private fun getTabTitle(state: MutableState<String>) = state.value

/**
 * Writing the same string again does not change the state's value, so selecting the tab already
 * shown has no visible effect.
 */
private fun MutableState<String>.setTabTitle(s: String) {
    this.value = s
}

/**
 * Reads both States at call time, so the values sent are the latest emissions, and either may be
 * null.
 */
private fun saveSavingsIncome(
    appModel: ForeignPropertyViewModel,
    account: ActiveAccount,
    incomeState: State<AccountDataModel?>,
    detailsState: State<SavingsDetailsModel?>
) {
    appModel.applyUkInterestChanges(
        account.accountId,
        account.taxYear,
        getSavingsIncome(incomeState),
        getSavingsDetails(detailsState)
    )
}

/**
 * Each single-flow save helper below reads the State when invoked and passes the account's
 * accountId and taxYear together with a value that may be null.
 */
private fun saveUkDividends(appModel: ForeignPropertyViewModel, account: ActiveAccount, state: State<ClaimsDataModel?>) {
    appModel.upsertUkDividend(account.accountId, account.taxYear, getUkDividends(state))
}

private fun saveForeignDividends(
    appModel: ForeignPropertyViewModel,
    account: ActiveAccount,
    state: State<ForeignDividendsResult?>
) {
    appModel.upsertForeignDividend(account.accountId, account.taxYear, getForeignDividends(state))
}

private fun saveStatePension(appModel: ForeignPropertyViewModel, account: ActiveAccount, state: State<StateBenefitsDataModel?>) {
    appModel.applyBenefitChanges(account.accountId, account.taxYear, getStateBenefits(state))
}

private fun savePaye(appModel: ForeignPropertyViewModel, account: ActiveAccount, state: State<EmploymentsDataModel?>) {
    appModel.processEmploymentChanges(account.accountId, account.taxYear, getEmployments(state))
}

/**
 * Same shape as the helpers above. Only the view-model method differs, so adding a tab means
 * adding a helper like this and a branch in TabsColumnContent.
 */
private fun saveForeignPensions(
    appModel: ForeignPropertyViewModel,
    account: ActiveAccount,
    state: State<ForeignPensionDataModel?>
) {
    appModel.syncForeignPensions(account.accountId, account.taxYear, getForeignPensions(state))
}

private fun saveForeignIncome(appModel: ForeignPropertyViewModel, account: ActiveAccount, state: State<ForeignIncomeDataModel?>) {
    appModel.syncForeignIncomes(account.accountId, account.taxYear, getForeignIncome(state))
}

private fun savePensionCharges(appModel: ForeignPropertyViewModel, account: ActiveAccount, state: State<PensionChargesDataModel?>) {
    appModel.syncPensionCharges(account.accountId, account.taxYear, getPensionCharges(state))
}

private fun savePensionReliefs(appModel: ForeignPropertyViewModel, account: ActiveAccount, state: State<PensionReliefsDataModel?>) {
    appModel.syncPensionReliefs(account.accountId, account.taxYear, getPensionReliefs(state))
}

private fun saveCharitableGiving(
    appModel: ForeignPropertyViewModel,
    account: ActiveAccount,
    state: State<CharitableGivingResult?>
) {
    appModel.syncCharitableGiving(account.accountId, account.taxYear, getCharitableGiving(state))
}

/**
 * The parameter order puts the state first, unlike the helpers above. With a null value the let
 * block does not run and nothing is sent.
 */
private fun saveHighIncomeChild(
    state: State<HighIncomeChildBenefitResult?>,
    appModel: ForeignPropertyViewModel,
    account: ActiveAccount
) {
    getHighIncomeChild(state)?.let {
        appModel.syncHighIncomeChildBenefit(account.accountId, account.taxYear, it)
    }
}

/**
 * Like saveHighIncomeChild, this calls the view model only when a comparison has been emitted.
 * Otherwise the save is silently skipped.
 */
private fun saveWinterFuel(
    state: State<WinterFuelComparison?>,
    appModel: ForeignPropertyViewModel,
    account: ActiveAccount
) {
    getWinterFuel(state)?.let {
        appModel.applyWinterFuelComparison(account.accountId, account.taxYear, it)
    }
}

/**
 * Each getter below simply returns State.value. Called during composition it subscribes the
 * caller, and called from a save lambda it reads the latest value.
 */
private fun getSavingsIncome(state: State<AccountDataModel?>) = state.value

private fun getSavingsDetails(state: State<SavingsDetailsModel?>) = state.value

private fun getUkDividends(state: State<ClaimsDataModel?>) = state.value

private fun getForeignDividends(state: State<ForeignDividendsResult?>) = state.value

private fun getStateBenefits(state: State<StateBenefitsDataModel?>) = state.value

private fun getEmployments(state: State<EmploymentsDataModel?>) = state.value

private fun getForeignPensions(state: State<ForeignPensionDataModel?>) = state.value

private fun getForeignIncome(state: State<ForeignIncomeDataModel?>) = state.value

private fun getPensionCharges(state: State<PensionChargesDataModel?>) = state.value

private fun getPensionReliefs(state: State<PensionReliefsDataModel?>) = state.value

private fun getCharitableGiving(state: State<CharitableGivingResult?>) = state.value

/**
 * Returns null until the flow has a result, which is the case the save helper above guards
 * against.
 */
private fun getHighIncomeChild(state: State<HighIncomeChildBenefitResult?>) = state.value

private fun getWinterFuel(state: State<WinterFuelComparison?>) = state.value
