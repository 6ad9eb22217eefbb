package unnamed

import androidx.compose.material3.LeadingIconTab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

@Composable
private fun Content(
  tabsState: State<List<String>>,
  gw: ForeignPropertyViewModel,
  selectedState: State<String>,
): Unit {
  getStringListState(tabsState).forEachIndexed { index, tab ->
    val selected = tab == getStringStateQ(selectedState)
    val leadingIcon: @Composable () -> Unit = if (index == 0) TabIcons.selectedIcon() else TabIcons.unselectedIcon()
    // Keyed on both the view model and the tab, so each tab keeps the same click lambda across
    // recompositions and gets a new one only when either key changes.
    val onClick = remember(gw, tab) { { selectTab(gw, tab) } }
    LeadingIconTab(
      selected = selected,
      onClick = onClick,
      text = { TabTitle(tab) },
      icon = leadingIcon,
    )
  }
}

private fun onEntitlementsChange(gw: ForeignPropertyViewModel) {
  gw.resetSettings()
}

private fun onTabSelected(gw: ForeignPropertyViewModel, s: String) {
  gw.setQuery(s)
}

private fun onTextChange(gw: ForeignPropertyViewModel, text: String) {
  gw.updateText(text)
}

private fun clearNotice(gw: ForeignPropertyViewModel) {
  // Clears the notice by setting it to an empty string.
  gw.setNotice("")
}

private fun onItsaStatusChosen(
  gw: ForeignPropertyViewModel,
  primaryState: State<String>,
  secondaryState: State<String>,
  detail: IndividualItsaStatus.StatusDetail,
) {
  // The chosen detail becomes the only detail of the only element in the status that gets saved.
  val status = IndividualItsaStatus(listOf(IndividualItsaStatus.ItsaStatusElement("", listOf(detail))))
  gw.getItsaRepository().saveItsaStatus(getStringStateF(primaryState), getStringStateG(secondaryState), status)
}

private fun onAction(gw: ForeignPropertyViewModel, action: UiAction) {
  gw.handleAction(action)
}

private fun onRefresh(gw: ForeignPropertyViewModel) {
  gw.refresh()
}

private fun onChangePeriodsRequest(
  returns: List<IEReturnDetail>,
  gw: ForeignPropertyViewModel,
  periodsDialogState: MutableState<Boolean>,
) {
  // Expects a non-empty list, because an empty one throws here. Only the first return's start date
  // is compared with the current time; if it is still in the future, the message replaces the
  // dialog.
  if (DateUtils.isoToMillis(returns[0].periodStartIso) > System.currentTimeMillis()) {
    gw.showMessage("You cannot change accounting periods until the new tax year has started.")
  } else {
    setPeriodsDialogShown(periodsDialogState, true)
  }
}

private fun onReturnSelected(
  gw: ForeignPropertyViewModel,
  onOpenReturn: (ReturnDetailArgs) -> Unit,
  summary: BusinessSummary,
  sessionState: State<UserSession?>,
  primaryState: State<String>,
  selectedTabState: State<String>,
  detail: IEReturnDetail,
) {
  // The fourth quarter can only be filed with a current subscription
  if ((!gw.isDemoMode() || FeatureFlags.isSubscriptionRequired()) && detail.quarter == 4) {
    // A missing session counts as no subscription, because only an explicit true passes this
    // check.
    if (getGcState(sessionState)?.hasActiveSubscription() != true) {
      gw.showMessage("You need a current subscription to file for quarter 4.")
      return
    }
  }
  // Demo mode skips the start-date check, so returns for periods that have not started yet can be
  // opened there.
  if (!gw.isDemoMode() && DateUtils.isoToMillis(detail.periodStartIso) > System.currentTimeMillis()) {
    gw.showMessage("You cannot prepare the return before the period has started.")
  } else if (detail.isFulfilled || gw.canOverride()) {
    onOpenReturn(ReturnDetailArgs(getStringStateF(primaryState), getStringStateQ(selectedTabState), summary, detail))
  }
}

private fun onBusinessIdSelected(onSelect: (String) -> Unit, summary: BusinessSummary) {
  onSelect(summary.businessId)
}

private fun selectForeignPropertyBusiness(selected: SelectedBusiness?, summaryState: MutableState<BusinessSummary?>) {
  // A null selection clears the summary.
  summaryState.value = selected?.summary
}

private fun onForeignPropertySummaryOpen(
  gw: ForeignPropertyViewModel,
  onOpen: (SummaryArgs) -> Unit,
  summary: BusinessSummary,
  submissionState: State<ForeignPropertySubmission?>,
  secondaryState: State<String>,
  returns: List<IEReturnDetail>,
) {
  // Opens only once a foreign property submission is present, unless an override is allowed.
  if (getEoState(submissionState) != null || gw.canOverride()) {
    onOpen(SummaryArgs(summary, getStringStateG(secondaryState), returns))
  }
}

/**
 * Opens with no submission check and no returns, unlike the guarded variant above.
 */
private fun openForeignPropertySummary(onOpen: (SummaryArgs) -> Unit, summary: BusinessSummary, secondaryState: State<String>) {
  onOpen(SummaryArgs(summary, getStringStateG(secondaryState)))
}

private fun onForeignPropertyBusinessClick(onClick: (BusinessSummary) -> Unit, summary: BusinessSummary) {
  onClick(summary)
}

private fun onForeignPropertyCalculationSelected(
  onJourneyButton: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
  calculationSummary: BusinessSources.CalculationSummary?,
) {
  // The summary may be null; the log then shows a null cid, and the null is still passed on.
  Log.i { "Selected BS Adjustable Summary with cid ${calculationSummary?.cid}" }
  onJourneyButton(IncomeSourceType.ForeignProperty.FOREIGN_PROPERTY, calculationSummary)
}

private fun onForeignPropertyValueChange(gw: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  gw.updateBusiness(summary, value)
}

private fun selectUkPropertyBusiness(selected: SelectedBusiness?, summaryState: MutableState<BusinessSummary?>) {
  summaryState.value = selected?.summary
}

private fun onUkPropertySummaryOpen(
  gw: ForeignPropertyViewModel,
  onOpen: (SummaryArgs) -> Unit,
  summary: BusinessSummary,
  allowancesState: State<UkPropertyAllowAndAdjust?>,
  secondaryState: State<String>,
) {
  // Opens only once allowances and adjustments are present, unless an override is allowed.
  if (getFkState(allowancesState) != null || gw.canOverride()) {
    onOpen(SummaryArgs(summary, getStringStateG(secondaryState)))
  }
}

private fun openUkPropertySummary(onOpen: (SummaryArgs) -> Unit, summary: BusinessSummary, secondaryState: State<String>) {
  onOpen(SummaryArgs(summary, getStringStateG(secondaryState)))
}

private fun onUkPropertyBusinessClick(onClick: (BusinessSummary) -> Unit, summary: BusinessSummary) {
  onClick(summary)
}

private fun onUkPropertyCalculationSelected(
  onJourneyButton: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
  calculationSummary: BusinessSources.CalculationSummary?,
) {
  Log.i { "Selected BS Adjustable Summary with cid ${calculationSummary?.cid}" }
  onJourneyButton(IncomeSourceType.UkProperty.UK_PROPERTY, calculationSummary)
}

private fun onUkPropertyValueChange(gw: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  gw.updateBusiness(summary, value)
}

private fun selectSelfEmploymentBusiness(selected: SelectedBusiness?, summaryState: MutableState<BusinessSummary?>) {
  summaryState.value = selected?.summary
}

private fun onSelfEmploymentSummaryOpen(
  gw: ForeignPropertyViewModel,
  onOpen: (SummaryArgs) -> Unit,
  summary: BusinessSummary,
  submissionState: State<SelfEmploymentSubmission?>,
  secondaryState: State<String>,
) {
  // Opens only once a self-employment submission is present, unless an override is allowed.
  if (getSelfEmploymentSubmission(submissionState) != null || gw.canOverride()) {
    onOpen(SummaryArgs(summary, getStringStateG(secondaryState)))
  }
}

private fun openSelfEmploymentSummary(onOpen: (SummaryArgs) -> Unit, summary: BusinessSummary, secondaryState: State<String>) {
  onOpen(SummaryArgs(summary, getStringStateG(secondaryState)))
}

private fun onSelfEmploymentBusinessClick(onClick: (BusinessSummary) -> Unit, summary: BusinessSummary) {
  onClick(summary)
}

private fun onSelfEmploymentCalculationSelected(
  onJourneyButton: (IncomeSourceType, BusinessSources.CalculationSummary?) -> Unit,
  calculationSummary: BusinessSources.CalculationSummary?,
) {
  Log.i { "Selected BS Adjustable Summary with cid ${calculationSummary?.cid}" }
  onJourneyButton(IncomeSourceType.SelfEmployment.SELF_EMPLOYMENT, calculationSummary)
}

private fun onSelfEmploymentValueChange(gw: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  gw.updateBusiness(summary, value)
}

private fun onPeriodsOfAccountChange(gw: ForeignPropertyViewModel, summary: BusinessSummary, periods: PeriodsOfAccount) {
  gw.updatePeriodsOfAccount(summary, periods)
}

private fun onBusinessDetailChange(gw: ForeignPropertyViewModel, summary: BusinessSummary, value: String) {
  gw.updateBusinessDetail(summary, value)
}

private fun onSelectedBusinessValueChange(gw: ForeignPropertyViewModel, selected: SelectedBusiness, value: String?) {
  // A null value is ignored and leaves the business unchanged.
  if (value != null) {
    gw.updateBusiness(selected.summary, value)
  }
}

private fun dismissPeriodsDialog(periodsDialogState: MutableState<Boolean>) {
  setPeriodsDialogShown(periodsDialogState, false)
}

private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogShown(state: MutableState<Boolean>, shown: Boolean) {
  state.value = shown
}

private fun getBusinessSummary(state: State<BusinessSummary>): BusinessSummary = state.value

private fun getSelectedBusiness(state: State<SelectedBusiness?>): SelectedBusiness? = state.value

private fun isPeriodsDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPeriodsDialogShown(state: MutableState<Boolean>, shown: Boolean) {
  state.value = shown
}

private fun getCallback(state: MutableState<() -> Unit>): () -> Unit = state.value

private fun setCallback(state: MutableState<() -> Unit>, callback: () -> Unit) {
  state.value = callback
}

private fun getSelfEmploymentSubmission(state: State<SelfEmploymentSubmission?>): SelfEmploymentSubmission? = state.value
