package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.awt.image.BufferedImage
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * The end of year jobs of a business tab, through the app model as main() joins it, against the
 * stand-ins: each screen is shown as the app screen shows it (the spreadsheet's figures follow its
 * prefill once loaded), and its buttons are pressed.
 */
@OptIn(ExperimentalTestApi::class)
class EndOfYearTest {
    private val nino = "AA123456A"

    /** Last tax year, whose four quarters have all ended. */
    private val taxYear = DateFormatter.taxYearOf(LocalDate.now().minusYears(1).toString())
    private val yearStart = DateFormatter.createLocalDateTax(taxYear).first.toString()

    /** Waits for a flow's value; the API client sends at most three requests a second, as the authority asks. */
    private fun <T> ProgramFixture.until(flow: Flow<T>, predicate: (T) -> Boolean): T = await(flow, 60.seconds, predicate)

    /** Jane's account for [taxYear], authorised, with a business of [type] at the authority, its tab selected. */
    private fun ProgramFixture.business(type: String, name: String): BusinessSummary {
        withBusinesses(nino, taxYear, TestBusiness(type, tradingName = name, commencementDate = yearStart, accountingType = "CASH"))
        val summary = model.niReturnsState.value!!.businessData!!.summaries!!.single()
        if (type == "foreign-property") {
            model.saveForeignPropertyDetail(summary, ForeignPropertyDetail(propertyName = "Villa", countryCode = "FRA"))
            until(model.propertyDetailsState) { it.any { d -> d.propertyName == "Villa" } }
        }
        model.setQuery(name)
        until(model.businessSummary) { it == summary }
        return summary
    }

    private fun ProgramFixture.useWorkbook(rows: List<List<Any?>>) {
        val file = dir.resolve("income-${System.nanoTime()}.xlsx").toFile()
        writeWorkbook(file, mapOf("MTD_Income" to rows))
        runBlocking(Dispatchers.Main) { model.preferences.setFiles(listOf(FilePair(file.path))) }
        until(model.businessDataStore) { it != null && it.errors.isEmpty() }
    }

    /** The head of a business's block in the spreadsheet. */
    private fun head(type: String) = when (type) {
        "self-employment" -> listOf(listOf("Self Employment"), listOf("Type of Business", type))
        "uk-property" -> listOf(listOf("UK Property"), listOf("Type of Business", type))
        else -> listOf(listOf("Foreign Property"), listOf("Type of Business", type), listOf("Property Name", "Villa"))
    }

    /** Resets the submission's progress, as closing a screen does, so the next one can be sent. */
    private fun ProgramFixture.pending() {
        model.publishCurrentState()
        until(model.actionEvents) { it is SubmissionState.Pending }
    }

    private fun json(struct: DataStruct) = DataStructSerializer.toJson(struct).toString()

    private fun ui(test: DesktopComposeUiTest.() -> Unit) = runDesktopComposeUiTest(1600, 1200) { test() }

    private fun DesktopComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun DesktopComposeUiTest.waitFor(condition: () -> Boolean) = waitUntil(timeoutMillis = 60_000, condition = condition)

    /**
     * A screen of figures that the authority holds once sent (annual allowances and adjustments,
     * losses and claims), as the app screen shows it: the spreadsheet's figures (1000) while none are
     * held, sent; amended (1200), Load shows them beside the authority's, sent; Delete, once
     * confirmed, removes them. Print hands its page to the print dialog.
     */
    private fun <T : Any> ProgramFixture.heldFiguresJob(
        rows: (Int) -> List<List<Any?>>, held: StateFlow<T?>, prefill: StateFlow<T?>, figures: (T) -> DataStruct, load: String, confirmDelete: String,
        submit: (T) -> Unit, delete: () -> Unit,
        screen: @Composable (saved: T?, draft: T?, progress: SubmissionState, onPrint: (List<BufferedImage>) -> Unit, onLoad: () -> Unit, onDelete: () -> Unit, onSave: (T) -> Unit) -> Unit,
    ) {
        fun T?.shows(amount: Int) = this != null && "$amount" in json(figures(this))
        var pages = 0
        // As the app screen: editing from the start while nothing is held, and the draft follows the spreadsheet's figures until sent.
        fun show(test: DesktopComposeUiTest.() -> Unit) = ui {
            setContent {
                val saved = held.collectAsState().value
                val prefillState = prefill.collectAsState()
                val progress = model.actionEvents.collectAsState(SubmissionState.Pending(true)).value
                val draft = remember { mutableStateOf<T?>(null) }
                val saving = remember { mutableStateOf(false) }
                val editing = remember { mutableStateOf(saved == null) }
                if (editing.value && !saving.value) draft.value = prefillState.value
                screen(saved, draft.value, progress, { pages = it.size; model.reportErrors(it) }, { editing.value = true }, delete, { saving.value = true; submit(it) })
            }
            test()
        }
        fun errorCount() = alerts().count { it.severity == ActivityItem.Severity.ERROR }
        val errors = errorCount()
        useWorkbook(rows(1000))
        pending()
        show {
            waitFor("Due by")
            waitFor { prefill.value.shows(1000) }
            onNodeWithText("Print").performClick()
            assertEquals(1, pages)
            // The print dialog, which a headless run refuses, reports so.
            waitFor { errorCount() > errors }
            onNodeWithText("Send to HMRC").performClick()
        }
        until(held) { it.shows(1000) }

        useWorkbook(rows(1200))
        pending()
        show {
            waitFor(load)
            onNodeWithText(load).performClick()
            waitFor("Old Value -> New Value")
            waitFor { prefill.value.shows(1200) }
            onNodeWithText("Send to HMRC").performClick()
        }
        until(held) { it.shows(1200) }

        pending()
        show {
            waitFor("Delete")
            onNodeWithText("Delete").performClick()
            waitFor("Cancel")
            onAllNodesWithText(confirmDelete).onLast().performClick()
        }
        until(held) { it == null }
    }

    private fun selfEmployment(amount: Int, section: String, name: String) = head("self-employment") + listOf(listOf(section), listOf(name, amount))

    @Test
    fun `a self-employment's annual allowances and adjustments are loaded beside the authority's, sent, amended and deleted`() = ProgramFixture().use { p ->
        val data = BusinessProcessData(p.business("self-employment", "Jane's Bakery"), taxYear)
        p.heldFiguresJob({ selfEmployment(it, "Annual Summary", "Trading Income Allowance") }, p.model.selfEmploymentEntry, p.model.selfEmploymentEntryPrefill,
            { it.data }, "Load", "Delete", { p.model.putSEAnnualSubmission(nino, data, it) }, { p.model.deleteAnnualAllowAndAdjust(nino, taxYear, data.businessSummary) },
        ) { saved, draft, progress, onPrint, onLoad, onDelete, onSave ->
            SelfEmploymentEntryScreen(data, p.model.isBusy, false, saved, draft, progress, onPrint, onLoad, onDelete, onSave, {})
        }
    }

    @Test
    fun `a UK property's annual allowances and adjustments are loaded beside the authority's, sent, amended and deleted`() = ProgramFixture().use { p ->
        val data = BusinessProcessData(p.business("uk-property", "Flat 1"), taxYear)
        p.heldFiguresJob({ head("uk-property") + listOf(listOf("Annual Summary"), listOf("Property Income Allowance", it)) }, p.model.ukPropertyEntry,
            p.model.ukPropertyEntryPrefill, { it.dataStruct }, "Load Amendments", "Delete",
            { p.model.putUKPAnnualSubmission(nino, data, it) }, { p.model.deleteAnnualAllowAndAdjust(nino, taxYear, data.businessSummary) },
        ) { saved, draft, progress, onPrint, onLoad, onDelete, onSave ->
            UkPropertyEntryScreen(data, p.model.isBusy, false, saved, draft, progress, onPrint, onLoad, onDelete, onSave, {})
        }
    }

    @Test
    fun `a foreign property's annual allowances and adjustments are loaded beside the authority's, sent, amended and deleted`() = ProgramFixture().use { p ->
        val summary = p.business("foreign-property", "Villas")
        val details = p.model.propertyDetailsState.value
        val data = BusinessProcessData(summary, taxYear, details)
        p.heldFiguresJob({ head("foreign-property") + listOf(listOf("Annual Summary"), listOf("Property Income Allowance", it)) }, p.model.foreignPropertyEntry,
            p.model.foreignPropertyEntryPrefill, { it.getData() }, "Load Amendments", "Delete",
            { p.model.submitForeignPropertyAnnual(nino, data, it) }, { p.model.deleteAnnualAllowAndAdjust(nino, taxYear, summary) },
        ) { saved, draft, progress, onPrint, onLoad, onDelete, onSave ->
            ForeignPropertyEntryScreen(data, p.model.isBusy, false, saved, draft, details, progress, onPrint, onLoad, onDelete, onSave, {})
        }
    }

    @Test
    fun `a business's losses and claims are created from the spreadsheet, amended, sent and deleted`() = ProgramFixture().use { p ->
        val summary = p.business("self-employment", "Jane's Bakery")
        val held = p.model.summaryAdjustments.map { it?.get(summary.businessId) }.stateIn(CoroutineScope(Dispatchers.Default), SharingStarted.Eagerly, null)
        p.heldFiguresJob({ selfEmployment(it, "Losses and Claims", "Brought Forward Losses") }, held, p.model.summaryAdjustmentPrefill, { it.dataStruct },
            "Load Amendments", "Yes - Delete", { p.model.postLossesAndClaims(summary, nino, "Jane", it) }, { p.model.deleteLossesAndClaims(summary, nino, "Jane") },
        ) { saved, draft, progress, onPrint, onLoad, onDelete, onSave ->
            BusinessSummaryScreen(summary, taxYear, p.model.isBusy, false, saved, draft, progress, onPrint, onLoad, onDelete, onSave, {})
        }
    }

    /** Sends the spreadsheet's first quarterly update of the business, as its period screen does: an adjustable summary is made from it. */
    private fun <T> ProgramFixture.sendFirstQuarter(summary: BusinessSummary, prefill: StateFlow<T?>, submit: (IEReturnProcessData, T) -> Unit) {
        val returns = until(model.niReturnsState) { it?.bsToIEReturnDetails?.get(summary.uniqueDescription)?.isNotEmpty() == true }!!
        val data = IEReturnProcessData(nino, summary.uniqueDescription, summary, returns.bsToIEReturnDetails!![summary.uniqueDescription]!!.single { it.quarter == 1 })
        model.setIeReturnData(data)
        submit(data, until(prefill) { it != null }!!)
        until(model.actionEvents) { it is SubmissionState.Success }
        model.setPendingSubmission(null)
    }

    /**
     * A business source adjustable summary of the business, as the app screen shows the selected
     * one: a new one is started and selected; Load shows the spreadsheet's adjustments, and Print
     * hands on its two pages; closing asks before they are discarded; opened again, zero
     * adjustments are declared and sent, and the summary shows them adjusted.
     */
    private fun <D : Any, A : Any> ProgramFixture.adjustableSummaryJob(
        summary: BusinessSummary, current: StateFlow<D?>, prefill: StateFlow<A?>, isZero: (A) -> Boolean, adjustedOn: (D) -> String?,
        load: String, declareZero: String, discard: String, post: (D, A) -> Unit,
        screen: @Composable (current: D?, draft: A?, progress: SubmissionState, onPrint: (List<BufferedImage>) -> Unit, onLoad: () -> Unit, onDeclareZero: () -> Unit, onSave: (A) -> Unit, onClose: () -> Unit) -> Unit,
    ) {
        model.triggerAdjustableSummary(BusinessProcessData(summary, taxYear))
        val sources = until(model.ekState) { it?.getBusinessSources()?.any { s -> s.businessId == summary.businessId } == true }!!
        model.setCalculationSummary(sources.getBusinessSources().single { it.businessId == summary.businessId }.getSummaries().single())
        until(current) { it != null }
        var pages = 0
        val open = mutableStateOf(true)
        // As the app screen: the draft follows the spreadsheet's adjustments once asked for; closing clears the declaration and the progress.
        fun show(test: DesktopComposeUiTest.() -> Unit) = ui {
            open.value = true
            setContent {
                if (open.value) {
                    val shown = current.collectAsState().value
                    val prefillState = prefill.collectAsState()
                    val progress = model.actionEvents.collectAsState(SubmissionState.Pending(true)).value
                    val editing = remember { mutableStateOf(false) }
                    screen(shown, if (editing.value) prefillState.value else null, progress, { pages = it.size }, { editing.value = true },
                        { model.setBusyState(true); editing.value = true }, { post(shown!!, it) },
                        { model.setBusyState(null); model.publishCurrentState(); open.value = false })
                }
            }
            test()
        }
        pending()
        show {
            waitFor(load)
            onNodeWithText(load).performClick()
            waitFor { prefill.value?.let { !isZero(it) } == true }
            onNodeWithText("Print").performClick()
            assertEquals(2, pages)
            onNodeWithText("Close").performClick()
            waitFor(discard)
            onAllNodesWithText(discard).onLast().performClick()
            waitFor { !open.value }
        }
        pending()
        show {
            waitFor(declareZero)
            onNodeWithText(declareZero).performClick()
            waitFor { prefill.value?.let(isZero) == true }
            onNodeWithText("Send to HMRC").performClick()
        }
        until(current) { !it?.let(adjustedOn).isNullOrEmpty() }
        model.setBusyState(null)
    }

    private fun quarterAndAdjustments(type: String, income: String, vararg adjustment: List<Any?>) = head(type) + listOf(
        listOf("Quarterly Updates"), listOf("Cumulative Period Ending", "Quarter 1"), listOf(income, 1000), listOf("Premises Running Costs", 100),
        listOf("Business Source Adjustable Summary")) + adjustment.toList()

    @Test
    fun `a self-employment's adjustable summary is started, selected, adjusted from the spreadsheet or with zero adjustments`() = ProgramFixture().use { p ->
        val summary = p.business("self-employment", "Jane's Bakery")
        p.useWorkbook(head("self-employment") + listOf(listOf("Quarterly Updates"), listOf("Cumulative Period Ending", "Quarter 1"), listOf("Turnover", 1000),
            listOf("Cost of Goods", 100), listOf("Business Source Adjustable Summary"), listOf("Turnover", 50)))
        p.sendFirstQuarter(summary, p.model.selfEmploymentPeriodPrefill) { data, period -> p.model.putSEPeriodSubmission(nino, data.businessSummary, period) }
        p.adjustableSummaryJob(summary, p.model.selfEmploymentSubmission, p.model.selfEmploymentSubmissionPrefill, { it.isZeroAdjustments },
            { it.getAdjustableSummary()?.getMetadata()?.getAdjustedDateTime() }, "Load Adjustments", "Declare Zero Adjustments", "Discard",
            { record, adjustments -> p.model.postSeAdjustments(record.getAdjustableSummary()!!, adjustments) },
        ) { current, draft, progress, onPrint, onLoad, onDeclareZero, onSave, onClose ->
            SelfEmploymentSubmissionScreen(current, p.model.isBusy, false, draft, progress, onPrint, onLoad, onDeclareZero, onSave, onClose)
        }
    }

    @Test
    fun `a UK property's adjustable summary is started, selected, adjusted from the spreadsheet or with zero adjustments`() = ProgramFixture().use { p ->
        val summary = p.business("uk-property", "Flat 1")
        p.useWorkbook(quarterAndAdjustments("uk-property", "Period Amount", listOf("Total Rents Received", 100)))
        p.sendFirstQuarter(summary, p.model.ukPropertyPeriodPrefill) { data, period -> p.model.putUKPPeriodSubmission(data.businessSummary.businessId, data.ieReturn.periodEndIso, period) }
        p.adjustableSummaryJob(summary, p.model.ukPropertySubmission, p.model.ukPropertySubmissionPrefill, { it.isZeroAdjustments() },
            { it.adjustableSummary?.getMetadata()?.adjustedDateTime }, "Load", "Declare Zero", "Proceed",
            { data, adjustments -> p.model.postUkpbAdjustments(data.getUkpBsAdjustableSummary()!!, adjustments) },
        ) { current, draft, progress, onPrint, onLoad, onDeclareZero, onSave, onClose ->
            UkPropertySubmissionScreen(current, p.model.isBusy, false, draft, progress, onPrint, onLoad, onDeclareZero, onSave, onClose)
        }
    }

    @Test
    fun `a foreign property's adjustable summary is started, selected, adjusted from the spreadsheet or with zero adjustments`() = ProgramFixture().use { p ->
        val summary = p.business("foreign-property", "Villas")
        p.useWorkbook(quarterAndAdjustments("foreign-property", "Rent Amount", listOf("Total Rents Received", 100)))
        p.sendFirstQuarter(summary, p.model.foreignPropertyPeriodPrefill) { data, period -> p.model.submitForeignPropertyPeriod(data.businessSummary.businessId, data.ieReturn.periodEndIso, period) }
        p.adjustableSummaryJob(summary, p.model.foreignPropertySubmission, p.model.foreignPropertySubmissionPrefill, { it.isZeroAdjustments() },
            { it.summary.getMetadata()?.getAdjustedDateTime() }, "Load adjustments", "Declare adjustments as zero", "Discard",
            { data, adjustments -> p.model.postFpbAdjustments(data.summary, adjustments) },
        ) { current, draft, progress, onPrint, onLoad, onDeclareZero, onSave, onClose ->
            ForeignPropertySubmissionScreen(current, p.model.isBusy, false, draft, progress, onPrint, onLoad, onDeclareZero, onSave, onClose)
        }
    }
}
