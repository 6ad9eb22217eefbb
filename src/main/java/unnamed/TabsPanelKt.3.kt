package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.IEReturnDetail
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.NiReturnsState
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.VatAccountState

/**
 * Chooses one panel from the selected tab name. "Home", "Income Tax", "VAT" and "Test Settings"
 * must match exactly, and "Agent" only needs to match the start. Every other name is treated as a
 * business tab.
 */
@Composable
private fun TabsPanelContent(
    appModel: ForeignPropertyViewModel,
    onClose: () -> Unit,
    onSave: () -> Unit,
    statusState: State<String>,
    reasonState: State<String>,
    loadState: State<ForeignPropertyViewModel.LoadState>,
    userSessionState: State<UserSession>,
    onSummarySelected: (BusinessSummary) -> Unit,
    screenState: State<String>,
    onDetailEdit: (BusinessSummary) -> Unit,
    onBusinessSelected: (BusinessSummary) -> Unit,
    foreignSubmissionState: State<ForeignPropertySubmission>,
    onOpenSummary: (BusinessSummary) -> Unit,
    onOpenAdjustable: (BusinessSummary) -> Unit,
    onNotify: (BusinessSummary) -> Unit,
    onAdjustableSelected: (BusinessSources.CalculationSummary, BusinessSummary) -> Unit,
    allowAndAdjustState: State<UkPropertyAllowAndAdjust>,
    activeAccountState: State<ActiveAccount>,
    niState: State<NiReturnsState>,
    vatState: State<VatAccountState>,
    pairListState: State<List<IEReturnDetail>>,
    onObligationPicked: (Any?) -> Unit,
    taxCalcState: State<TaxCalculations>,
    lossesMapState: State<Map<String, LossesAndClaims>>,
    businessSourcesState: State<BusinessSources>,
    counterState: MutableIntState,
    cidState: MutableState<String>,
    columnScope: ColumnScope
) {
    val statusString: String = getSelectedTab(screenState)
    if (statusString == "Home") {

        val sessionVal = getUserSession(userSessionState)
        val accountVal: ActiveAccount? = getActiveAccount(activeAccountState)
        val niVal = getNiReturnsState(niState)
        val vatVal = getVatAccountState(vatState)
        val mainFlag: Boolean = appModel.isSessionActive();
        val listVal  = getFilePairListState(pairListState)
        // Keying these lambdas on appModel keeps the same instance across recompositions. The
        // panel then sees equal arguments and can skip recomposing.
        val onRefresh = remember(appModel){ { appModel.loadHome() } }
        val onTabClicked = remember(appModel){ {it:String -> appModel.updateScreenStatus(it) } }
        val onStatusChange = remember(appModel){ {it:String -> appModel.setFilter(it) } }
        val onClear = remember(appModel){ {appModel.clearSearch()} }
        updateUserTabPanel(
            sessionVal,
            accountVal,
            niVal,
            vatVal,
            mainFlag,
            listVal,
            onRefresh,
            onTabClicked,
            onClose,
            onStatusChange,
            onSave,
            onClear
        )
    } else {
        // A prefix match, so any tab whose name begins with "Agent" lands here.
        if (getSelectedTab(screenState).startsWith("Agent")) {
            AgentTabPanel(appModel, getActiveAccount(activeAccountState), appModel.isSessionActive())
        } else {
            if (statusString == "Income Tax") {
                val accountVal = getActiveAccount(activeAccountState)
                // With no active account the Income Tax tab renders nothing at all.
                if (accountVal != null) {
                    val tcsVal = getTaxCalculationsState(taxCalcState)
                    val nisVal = getNiReturnsState(niState)
                    incomeTaxTabPanel(appModel, accountVal, tcsVal, nisVal?.finalObligations, onObligationPicked)
                }
            } else {
                if (statusString == "VAT") {
                    VatTabPanel(appModel)
                } else {
                    if (statusString == "Test Settings") {
                        val sessionVal = getUserSession(userSessionState)
                        val accountVal = getActiveAccount(activeAccountState)
                        // The keys include statusState and reasonState because the lambda captures
                        // them. A new state object must produce a new lambda.
                        val onStatusChange = remember(appModel,statusState,reasonState){ {it:IndividualItsaStatus.StatusDetail ->
                            submitStatus(appModel,statusState,reasonState,it)
                        } }
                        val onTabClicked = remember(appModel){{it:BusinessDetailsForm -> openItem(appModel,it)}}
                        val onRefresh = remember(appModel){{reloadAll(appModel)}}
                        testSettingsTabPanel(sessionVal,accountVal,onSave,onStatusChange,onTabClicked,onRefresh)
                    } else {
                        // This flag survives recomposition. If it is set, the business panels
                        // appear before loadState reaches LOADED or FAILED.
                        val nrVal = remember{ mutableStateOf(false) }
                        // Keyed on Unit, so this runs once while this branch stays composed.
                        // Leaving and coming back starts again with a fresh false flag.
                        LaunchedEffect(Unit){loadEffect(nrVal,loadState)}
                        // Business tabs wait until loading has finished or failed
                        if (getEnabled(nrVal)||getLoadState(loadState)==ForeignPropertyViewModel.LoadState.LOADED||getLoadState(loadState)==ForeignPropertyViewModel.LoadState.FAILED){
                            // Both flows start as null, so the first frames after loading can
                            // still have no summary.
                            val summaryVal = appModel.businessSummary.collectAsState(null)
                            val selectedBusinessState = appModel.selectedBusinessState.collectAsState(null)
                            val smVal = getSummary(summaryVal)
                            // Until a summary is emitted nothing is drawn. Neither the panel nor
                            // the dialog appears.
                            if (smVal==null) return
                            val mapVal = getLossesMap(lossesMapState)
                            val lcVal =  mapVal?.get(smVal.businessId)
                            val selectedBusiness = getSelectedBusiness(selectedBusinessState)
                            val returnsVal = getNiReturnsState(niState)
                            // When there are no returns, or no details for this description, this
                            // falls back to an empty list.
                            var filtValues = returnsVal?.getIEDetailsToShow(smVal.uniqueDescription)
                            if (filtValues==null) filtValues=listOf()
                            // Null entries are dropped, so index 0 below is the first real detail.
                            val realFiltValues = filtValues.filterNotNull()
                            val rememberVal = remember{ mutableStateOf(false) }
                            val callbackVal =  remember{ mutableStateOf<(()->Unit)?>(null) }
                            // A callback is offered only when the first detail is open, the dialog
                            // is not expanded and a business is selected. In every other case the
                            // panels receive null.
                            val ccVal = if (realFiltValues.isNotEmpty()&&realFiltValues[0].isOpen&&!getExpanded(rememberVal)&&selectedBusiness!=null) {
                                // Rebuilt when the filtered list or appModel changes, so it always
                                // acts on the current details.
                                remember(realFiltValues,appModel){{changeAccountingPeriods(realFiltValues,appModel,rememberVal)}}
                            } else null
                            // Stored in state so each branch below reads the callback through
                            // getCallback.
                            setCallback(callbackVal,ccVal)
                            
                            // smVal is a key, so choosing a different summary gives a lambda bound
                            // to that summary.
                            val onPrepareRet = remember(appModel,onSummarySelected,smVal,userSessionState,statusState,screenState){{it:IEReturnDetail-> prepareReturn(appModel,onSummarySelected,smVal,userSessionState,statusState,screenState,it)}}
                            val sourcesVal = getBusinessSources(businessSourcesState)
                            // Only sources with this summary's businessId are kept. If sources are
                            // not loaded, the result is an empty list.
                            val selfVal = sourcesVal?.businessSources?.filter {it.businessId==smVal.businessId}?: listOf()
                            // Summaries from every matching source are merged into one list for
                            // the panel.
                            val summaryList = selfVal.flatMap { it.summaries }
                            val typeStr = smVal.typeOfBusiness
                            // typeOfBusiness is compared exactly. Anything other than
                            // "foreign-property" or "uk-property" gets the generic
                            // BusinessTabPanel.
                            if (typeStr=="foreign-property") {
                                val foreignValue = returnsVal?.foreignPropertyDetails?:listOf()
                                val counterValue = getCounterValue(counterState);
                                val reasonValue = getReasonText(reasonState)
                                val epoVal = getForeignSubmission(foreignSubmissionState)
                                val onSelectSummary = remember(onBusinessSelected,smVal){{selectBusiness(onBusinessSelected,smVal)}}
                                val callVal = getCallback(callbackVal)
                                // Keyed on selectedBusiness so the lambda captures the business
                                // selected now, not a stale one.
                                val usVal = remember(selectedBusiness){{updateCid(selectedBusiness,cidState)}}
                                val onSumTabClicked = remember(onOpenSummary,appModel,smVal,foreignValue,foreignSubmissionState,reasonState){ {openSummary(appModel,onOpenSummary,smVal,foreignValue,foreignSubmissionState,reasonState)}}
                                val onRetTabClicked = remember(onOpenAdjustable,smVal,reasonState){{openAdjustableSummary(onOpenAdjustable,smVal,reasonState)}}
                                val onNRTabClicked = remember(onNotify,smVal){{onBusinessChosen(onNotify,smVal)}}
                                // Keyed only on the outer callback, because the summary comes in
                                // as the argument.
                                val onAdjClicked = remember(onAdjustableSelected){{it:BusinessSources.CalculationSummary-> selectAdjustableSummary(onAdjustableSelected,it)}}
                                val onClearCid = remember(appModel,smVal){ {it:String-> assignCid(appModel,smVal,it)}}
                                ForeignPropertyTabPanel(counterValue,selectedBusiness,reasonValue,
                                    realFiltValues,foreignValue,epoVal,lcVal,summaryList,
                                    onDetailEdit,onSelectSummary,callVal,usVal,onPrepareRet,
                                    onSumTabClicked,onRetTabClicked,onNRTabClicked,onAdjClicked,onClearCid)
                            } else {
                                if (typeStr=="uk-property") {
                                    val counterValue = getCounterValue(counterState);
                                    val reasonValue = getReasonText(reasonState)
                                    val allowAdjustVal = getAllowAndAdjust(allowAndAdjustState)
                                    val callVal = getCallback(callbackVal)
                                    val usVal = remember(selectedBusiness){{updateCidState(selectedBusiness,cidState)}}
                                    val onSumTabClicked = remember(appModel,onOpenSummary,smVal,allowAndAdjustState,reasonState){ {openUkSummary(appModel,onOpenSummary,smVal,allowAndAdjustState,reasonState)}}
                                    val onRetTabClicked = remember(onOpenAdjustable,smVal,reasonState){{openDetailWithState(onOpenAdjustable,smVal,reasonState)}}
                                    val onNRTabClicked = remember(onNotify,smVal){{notifyBusiness(onNotify,smVal)}}
                                    val onAdjClicked = remember(onAdjustableSelected){{it:BusinessSources.CalculationSummary-> selectDefaultSummary(onAdjustableSelected,it)}}
                                    val onClearCid = remember(appModel,smVal){ {it:String-> setSummaryLabel(appModel,smVal,it)}}
                                    UkPropertyTabPanel(counterValue,selectedBusiness,reasonValue,
                                        realFiltValues,allowAdjustVal,lcVal,summaryList,
                                        onDetailEdit,callVal,usVal,onPrepareRet,
                                        onSumTabClicked,onRetTabClicked,onNRTabClicked,onAdjClicked,onClearCid)
                                } else {
                                    // Selection state is collected only for the generic business
                                    // type. The property panels never subscribe to it.
                                    val udStateVal = appModel.selectionState.collectAsState(null)
                                    val counterValue = getCounterValue(counterState);
                                    val reasonValue = getReasonText(reasonState)
                                    val slVal = getSelection(udStateVal)
                                    val callVal = getCallback(callbackVal)
                                    val usVal = remember(selectedBusiness){{clearCid(selectedBusiness,cidState)}}
                                    val onSumTabClicked = remember(udStateVal,appModel,onOpenSummary,smVal,reasonState){ {openDetailFallback(appModel,onOpenSummary,smVal,udStateVal,reasonState)}}
                                    val onRetTabClicked = remember(onOpenAdjustable,smVal,reasonState){{openDetailForState(onOpenAdjustable,smVal,reasonState)}}
                                    val onNRTabClicked = remember(onNotify,smVal){{notifySummary(onNotify,smVal)}}
                                    val onAdjClicked = remember(onAdjustableSelected){{it:BusinessSources.CalculationSummary-> selectFallbackSummary(onAdjustableSelected,it)}}
                                    val outsideVal = remember(appModel,smVal){ {it:String-> setSummaryName(appModel,smVal,it)}}
                                    val periodsVal = remember(appModel,smVal){{it:PeriodsOfAccount-> setPeriods(appModel,smVal,it)}}
                                    val cuVal = remember(appModel,smVal){{it:String-> setSummaryCode(appModel,smVal,it)}}
                                    BusinessTabPanel(counterValue, selectedBusiness,reasonValue,
                                        realFiltValues, slVal,lcVal,summaryList,
                                        onDetailEdit,callVal,usVal,onPrepareRet,
                                        onSumTabClicked,onRetTabClicked,onNRTabClicked,onAdjClicked,outsideVal, periodsVal, cuVal)
                                }
                            }
                            // This uses the same getExpanded check that suppresses the callback
                            // above. While the dialog shows, the panel therefore gets no callback.
                            if (getExpanded(rememberVal)&&selectedBusiness!=null) {

                                val bdsAvailable = selectedBusiness.businessDetail
                                val outsideClick = remember(appModel,selectedBusiness){{it:String-> applyCid(appModel,selectedBusiness,it)}}
                                // No keys are needed because rememberVal is the same remembered
                                // object for as long as this composition lives.
                                val inSideClick = remember() {{clearExpanded(rememberVal)}}
                                QuartersChoiceDialog(bdsAvailable,outsideClick, inSideClick)
                            }

                        } else {
                            // Shown while loading is still in progress, along with the current
                            // state.
                            LoadingPanel(getLoadState(loadState))
                        }
                    }
                }
            }

        }

    }
}
