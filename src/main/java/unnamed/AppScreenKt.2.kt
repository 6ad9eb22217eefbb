package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.NiReturnsState

// This file holds part of the top-level screen helpers. They set and read UI state
// and forward user actions to the view model.
// Used here, declared in other parts:
//   setBusy(MutableState<Boolean>, Boolean)
//   setLoadingSettings(MutableState<Boolean>, Boolean)
//   setProcessDataState(MutableState<BusinessProcessData?>, BusinessProcessData?)
//   setBusinessSummaryState(MutableState<BusinessSummary?>, BusinessSummary?)
//   setSaveEnabled(MutableState<Boolean>, Boolean)
//   setDeleteConfirmed(MutableState<Boolean>, Boolean)
//   setMenuOpen(MutableState<Boolean>, Boolean)
//   setActivityItemState(MutableState<ActivityItem?>, ActivityItem?)
//   setIncomeSourceTypeState(MutableState<IncomeSourceType?>, IncomeSourceType?)
//   setObligationState(MutableState<FinalDeclarationObligations.Obligation?>, FinalDeclarationObligations.Obligation)
//   setSearchText(MutableState<String>, String)
//   getStringValue(State<String>): String
private fun reportError(
    viewModel: ForeignPropertyViewModel,
    error: Throwable
) {
    // The view model gets the text from describeError, not the throwable itself.
    viewModel.showError(PrintHelper.Companion.describeError(error))
}

private fun reportErrors(
    viewModel: ForeignPropertyViewModel,
    errors: List<Throwable>
) {
    // Each throwable passed to this callback goes through reportError, so the view model gets one
    // message per error.
    PrintHelper.Companion.printImages(errors) { throwable ->
        reportError(viewModel, throwable)
    }
}

// Additional setter/getter wrappers for view state flags and values used elsewhere in the screen.
private fun clearActivityItem(state: MutableState<ActivityItem?>) {
    // Null means no activity item is selected.
    setActivityItemState(state, null)
}

private fun enableSave(state: MutableState<Boolean>) {
    setSaveEnabled(state, true)
}

// Sets the search field text.
private fun setText(state: MutableState<String>, text: String) {
    setSearchText(state, text)
}

private fun openMenu(state: MutableState<Boolean>) {
    setMenuOpen(state, true)
}

private fun emitIeReturnData(viewModel: ForeignPropertyViewModel, ieReturnData: IEReturnProcessData) {
    // The return data goes to the view model unchanged.
    viewModel.setIeReturnData(ieReturnData)
}

private fun setProcessData(state: MutableState<BusinessProcessData?>, processData: BusinessProcessData) {
    setProcessDataState(state, processData)
}

private fun emitProcessData(viewModel: ForeignPropertyViewModel, processData: BusinessProcessData) {
    // Starts the adjustable summary request from this process data.
    viewModel.triggerAdjustableSummary(processData)
}

private fun setBusinessSummary(state: MutableState<BusinessSummary?>, summary: BusinessSummary) {
    setBusinessSummaryState(state, summary)
}

private fun onIncomeSourceSelected(
    viewModel: ForeignPropertyViewModel,
    state: MutableState<IncomeSourceType?>,
    sourceType: IncomeSourceType,
    calculationSummary: BusinessSources.CalculationSummary?
) {
    // The view model gets the calculation summary, which may be null, before the selected source
    // type changes.
    viewModel.setCalculationSummary(calculationSummary)
    setIncomeSourceTypeState(state, sourceType)
}

private fun applyObligation(
    state: MutableState<FinalDeclarationObligations.Obligation?>,
    confirmation: MutableState<Boolean>,
    obligation: FinalDeclarationObligations.Obligation
) {
    setObligationState(state, obligation)
    // Choosing an obligation also sets the delete confirmation to true. Both states change
    // together.
    setDeleteConfirmed(confirmation, true)
}

private fun emitProcessDataWithText(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData,
    textState: State<String>
) {
    // The search text is read when this runs, not when the helper was created. Tax year and
    // business summary both come from the same processData.
    viewModel.deleteAnnualAllowAndAdjust(
        getStringValue(textState),
        processData.getTaxYear(),
        processData.getBusinessSummary()
    )
}

private fun clearProcessData(viewModel: ForeignPropertyViewModel, state: MutableState<BusinessProcessData?>) {
    // Local process data is cleared first, then the view model publishes its current state.
    setProcessDataState(state, null)
    viewModel.publishCurrentState()
}

private fun requestSeAnnual(state: MutableState<Boolean>) {
    // This only raises the request flag. The submission itself goes through submitSeAnnual.
    setSeAnnualRequested(state, true)
}

private fun submitSeAnnual(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData?,
    flagState: MutableState<Boolean>,
    textState: State<String>,
    otherAdjustments: AdjustmentsState
) {
    // The submitting flag is set before the view model call, so it is already true if that call
    // throws. This helper never sets it back to false.
    setSeAnnualSubmitting(flagState, true)
    viewModel.putSEAnnualSubmission(
        getStringValue(textState),
        processData,
        otherAdjustments
    )
}

private fun requestUkpAnnual(state: MutableState<Boolean>) {
    // This only raises the request flag. The submission itself goes through submitUkpAnnual.
    setUkpAnnualRequested(state, true)
}

private fun submitUkpAnnual(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData?,
    flagState: MutableState<Boolean>,
    textState: State<String>,
    allowAndAdjust: UkPropertyAllowAndAdjust
) {
    // The submitting flag is set first, as in submitSeAnnual. Only putUKPAnnualSubmission follows.
    setUkpAnnualSubmitting(flagState, true)
    viewModel.putUKPAnnualSubmission(
        getStringValue(textState),
        processData,
        allowAndAdjust
    )
}

// Helper accessors for additional state holders used in this section.
private fun readAdjustmentsState(state: State<AdjustmentsState?>): AdjustmentsState? {
    // In Compose, reading value during composition subscribes the caller. A later write to the
    // same state triggers recomposition.
    return state.value
}

/**
 * Reads the same way as readAdjustmentsState.
 */
private fun readAdjustmentsStateOther(state: State<AdjustmentsState?>): AdjustmentsState? {
    return state.value
}

private fun getAdjustmentsState(state: MutableState<AdjustmentsState?>): AdjustmentsState? {
    return state.value
}

private fun setAdjustmentsState(state: MutableState<AdjustmentsState?>, value: AdjustmentsState?) {
    // Writing value to a MutableState notifies any composition that read it.
    state.value = value
}

private fun isSeAnnualSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSeAnnualSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSeAnnualRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSeAnnualRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readUkPropertyAllowAndAdjust(state: State<UkPropertyAllowAndAdjust?>): UkPropertyAllowAndAdjust? {
    return state.value
}

/**
 * Reads the same way as readUkPropertyAllowAndAdjust.
 */
private fun readUkPropertyAllowAndAdjustOther(state: State<UkPropertyAllowAndAdjust?>): UkPropertyAllowAndAdjust? {
    return state.value
}

private fun getUkPropertyAllowAndAdjust(state: MutableState<UkPropertyAllowAndAdjust?>): UkPropertyAllowAndAdjust? {
    return state.value
}

private fun setUkPropertyAllowAndAdjust(state: MutableState<UkPropertyAllowAndAdjust?>, value: UkPropertyAllowAndAdjust?) {
    state.value = value
}

private fun isUkpAnnualSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setUkpAnnualSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUkpAnnualRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setUkpAnnualRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readForeignSubmission(state: State<ForeignPropertySubmission?>): ForeignPropertySubmission? {
    return state.value
}

/**
 * Reads the same way as readForeignSubmission.
 */
private fun readForeignSubmissionOther(state: State<ForeignPropertySubmission?>): ForeignPropertySubmission? {
    return state.value
}

private fun readNiReturnsState(state: State<NiReturnsState?>): NiReturnsState? {
    return state.value
}

private fun getForeignSubmission(state: MutableState<ForeignPropertySubmission?>): ForeignPropertySubmission? {
    return state.value
}

private fun setForeignSubmission(state: MutableState<ForeignPropertySubmission?>, value: ForeignPropertySubmission?) {
    state.value = value
}

private fun isForeignAnnualSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setForeignAnnualSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isForeignAnnualRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setForeignAnnualRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun requestForeignAnnual(state: MutableState<Boolean>) {
    // This only raises the request flag. The submission itself goes through submitForeignAnnual.
    setForeignAnnualRequested(state, true)
}

private fun submitForeignAnnual(
    viewModel: ForeignPropertyViewModel,
    processData: BusinessProcessData?,
    flagState: MutableState<Boolean>,
    textState: State<String>,
    foreignSubmission: ForeignPropertySubmission
) {
    // The submitting flag is set before the call. The text and processData are passed exactly as
    // read; processData may be null.
    setForeignAnnualSubmitting(flagState, true)
    viewModel.submitForeignPropertyAnnual(
        getStringValue(textState),
        processData,
        foreignSubmission
    )
}

private fun requestLosses(state: MutableState<Boolean>) {
    // This only raises the request flag. Posting is done by emitSummaryWithLosses.
    setLossesRequested(state, true)
}

private fun emitSummary(
    viewModel: ForeignPropertyViewModel,
    summary: BusinessSummary?,
    account: ActiveAccount,
    textState: State<String>
) {
    viewModel.deleteLossesAndClaims(
        summary,
        getStringValue(textState),
        account.getAccountId()
    )
}

private fun emitSummaryWithLosses(
    viewModel: ForeignPropertyViewModel,
    summary: BusinessSummary?,
    account: ActiveAccount,
    flagState: MutableState<Boolean>,
    textState: State<String>,
    lossesAndClaims: LossesAndClaims
) {
    // The flag is raised before posting. The summary may be null and is forwarded unchanged, with
    // the account id read at call time.
    setLossesSubmitting(flagState, true)
    viewModel.postLossesAndClaims(
        summary,
        getStringValue(textState),
        account.getAccountId(),
        lossesAndClaims
    )
}

private fun clearSummary(viewModel: ForeignPropertyViewModel, state: MutableState<BusinessSummary?>) {
    // Same order as clearProcessData: clear the local summary, then publish.
    setBusinessSummaryState(state, null)
    viewModel.publishCurrentState()
}

// Reads remembered view state and exposes it to helper calls.
private fun readLossesAndClaimsMap(state: State<MutableMap<String, LossesAndClaims?>?>): MutableMap<String, LossesAndClaims?>? {
    return state.value
}

private fun readLossesAndClaims(state: State<LossesAndClaims?>): LossesAndClaims? {
    return state.value
}

private fun getLossesAndClaims(state: MutableState<LossesAndClaims?>): LossesAndClaims? {
    return state.value
}

private fun setLossesAndClaims(state: MutableState<LossesAndClaims?>, value: LossesAndClaims?) {
    state.value = value
}

private fun isLossesSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLossesSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLossesRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLossesRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Clears the selected income source type and notifies the view model.
private fun clearIncomeSourceAndNotify(viewModel: ForeignPropertyViewModel, state: MutableState<IncomeSourceType?>) {
    // The selection is cleared first. The busy state is then passed null, not false, before
    // publishing.
    setIncomeSourceTypeState(state, null)
    viewModel.setBusyState(null)
    viewModel.publishCurrentState()
}

private fun notifyAndRequestAdjustments(viewModel: ForeignPropertyViewModel, state: MutableState<Boolean>) {
    // The view model is marked busy before the local request flag is raised.
    viewModel.setBusyState(true)
    setAdjustmentsRequested(state, true)
}

/**
 * The SE, UKP and foreign request helpers all call setAdjustmentsRequested. The state object
 * passed in decides which request is flagged.
 */
private fun requestSeAdjustments(state: MutableState<Boolean>) {
    setAdjustmentsRequested(state, true)
}

private fun forwardSeAdjustments(
    detailRecordState: State<DetailRecord?>,
    viewModel: ForeignPropertyViewModel,
    seAdjustments: Adjustments2
) {
    val detailRecord = readDetailRecord(detailRecordState)
    // If there is no detail record, or it has no adjustable summary, nothing is posted and no
    // error is shown.
    if (detailRecord != null) {
        val adjustableSummary = detailRecord.getAdjustableSummary()
        if (adjustableSummary != null) {
            viewModel.postSeAdjustments(adjustableSummary, seAdjustments)
        }
    }
}

private fun requestUkpAdjustments(state: MutableState<Boolean>) {
    setAdjustmentsRequested(state, true)
}

private fun forwardUkpbAdjustments(
    ukpBsasDataState: State<UkpBsasProcessData?>,
    viewModel: ForeignPropertyViewModel,
    ukpbAdjustments: Adjustments3
) {
    val ukpBsasProcessData = readUkpBsasData(ukpBsasDataState)
    // Posts only when both the BSAS data and its adjustable summary are present. Otherwise the
    // adjustments are dropped silently.
    if (ukpBsasProcessData != null) {
        val ukpBsAdjustableSummary = ukpBsasProcessData.getUkpBsAdjustableSummary()
        if (ukpBsAdjustableSummary != null) {
            viewModel.postUkpbAdjustments(ukpBsAdjustableSummary, ukpbAdjustments)
        }
    }
}

private fun requestForeignAdjustments(state: MutableState<Boolean>) {
    setAdjustmentsRequested(state, true)
}

private fun forwardFpbAdjustments(
    bsasDataState: State<ForeignPropertyBsasData?>,
    viewModel: ForeignPropertyViewModel,
    adjustments: Adjustments
) {
    val foreignPropertyBsasData = readBsasData(bsasDataState)
    // Posts only when both the BSAS data and its summary are non-null. Otherwise this returns
    // without any call.
    if (foreignPropertyBsasData != null) {
        val fpbAdjustableSummary = foreignPropertyBsasData.getSummary()
        if (fpbAdjustableSummary != null) {
            viewModel.postFpbAdjustments(fpbAdjustableSummary, adjustments)
        }
    }
}

private fun isAdjustmentsRequested(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Reads the same way as isAdjustmentsRequested.
 */
private fun isAdjustmentsRequestedOther(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAdjustmentsRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Reads adjustment inputs from shared state.
private fun readDetailRecord(state: State<DetailRecord?>): DetailRecord? {
    return state.value
}

private fun readSeAdjustments(state: State<Adjustments2?>): Adjustments2? {
    return state.value
}

private fun getSeAdjustments(state: MutableState<Adjustments2?>): Adjustments2? {
    return state.value
}

private fun setSeAdjustments(state: MutableState<Adjustments2?>, value: Adjustments2?) {
    state.value = value
}

private fun readUkpBsasData(state: State<UkpBsasProcessData?>): UkpBsasProcessData? {
    return state.value
}

private fun readUkpbAdjustments(state: State<Adjustments3?>): Adjustments3? {
    return state.value
}

private fun getUkpbAdjustments(state: MutableState<Adjustments3?>): Adjustments3? {
    return state.value
}

private fun setUkpbAdjustments(state: MutableState<Adjustments3?>, value: Adjustments3?) {
    state.value = value
}

// Reads current values from shared state.
private fun readBsasData(state: State<ForeignPropertyBsasData?>): ForeignPropertyBsasData? {
    return state.value
}

private fun readAdjustments(state: State<Adjustments?>): Adjustments? {
    return state.value
}

private fun getAdjustments(state: MutableState<Adjustments?>): Adjustments? {
    return state.value
}

private fun setAdjustments(state: MutableState<Adjustments?>, value: Adjustments?) {
    state.value = value
}

private fun markBusy(state: MutableState<Boolean>) {
    setBusy(state, true)
}

private fun emitPeriodSubmission(
    viewModel: ForeignPropertyViewModel,
    ieReturnData: IEReturnProcessData,
    flagState: MutableState<Boolean>,
    period: SelfEmploymentPeriod
) {
    // The flag passed in is set through setLoadingSettings before the put call. Nino and business
    // summary both come from ieReturnData.
    setLoadingSettings(flagState, true)
    viewModel.putSEPeriodSubmission(
        ieReturnData.getNino(),
        ieReturnData.getBusinessSummary(),
        period
    )
}
