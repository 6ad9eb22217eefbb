/*
 * Drives the end of year jobs of a business's tab through the app model and its Compose screen.
 * Each test sets up an account with one business at the authority, writes a spreadsheet and picks
 * it as the account's file, then presses the screen's buttons through their semantic actions.
 * heldFiguresJob takes annual summaries, and losses and claims, through prepare, print, send,
 * amend with Load, and delete, checking what the authority holds at the given path.
 * adjustableSummaryJob needs the year filed first by fileYear; it then starts a summary, declares
 * and discards zero adjustments, loads the spreadsheet's adjustments and checks the adjusted
 * calculation. Every step waits on a model flow or on screen text before the next press.
 */
package unnamed

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * The end of year jobs of a business tab, through the app model as main() joins it, against the
 * stand-ins: the app screen is shown on the business's tab, and its buttons are pressed.
 */
@OptIn(ExperimentalTestApi::class)
class EndOfYearTest {
    /**
     * The NI number used for every request and for every held path checked in these tests.
     */
    private val nino = "AA123456A"

    /** Last tax year, whose four quarters have all ended. */
    private val taxYear = DateFormatter.taxYearOf(LocalDate.now().minusYears(1).toString())
    /**
     * The first day of that tax year, given as every test business's commencement date.
     */
    private val yearStart = DateFormatter.createLocalDateTax(taxYear).first.toString()

    /** Waits for a flow's value; the API client sends at most three requests a second, as the authority asks. */
    private fun <T> ProgramFixture.until(flow: Flow<T>, predicate: (T) -> Boolean): T = await(flow, 60.seconds, predicate)

    /** Jane's account for [taxYear], authorised, with a business of [type] at the authority, its tab selected. */
    private fun ProgramFixture.business(type: String, name: String): BusinessSummary {
        // withBusinesses registers the account for taxYear with one business. The summary read
        // next must be the only one, since single() fails otherwise.
        withBusinesses(nino, taxYear, TestBusiness(type, tradingName = name, commencementDate = yearStart, accountingType = "CASH"))
        val summary = model.niReturnsState.value!!.businessData!!.summaries!!.single()
        // A foreign property is given a property named Villa, the name its spreadsheet head uses.
        // Waiting on propertyDetailsState keeps later steps from running before the detail is
        // stored.
        if (type == "foreign-property") {
            model.saveForeignPropertyDetail(summary, ForeignPropertyDetail(propertyName = "Villa", countryCode = "FRA"))
            until(model.propertyDetailsState) { it.any { d -> d.propertyName == "Villa" } }
        }
        // Selecting the tab sets the business summary the screens work on; the wait confirms it is
        // this business.
        model.setActiveTab(name)
        until(model.businessSummary) { it == summary }
        return summary
    }

    private fun ProgramFixture.useWorkbook(rows: List<List<Any?>>) {
        // A nanoTime suffix gives each workbook its own file name, so the files list set next
        // differs from the previous one even in the same directory.
        val file = dir.resolve("income-${System.nanoTime()}.xlsx").toFile()
        writeWorkbook(file, mapOf("MTD_Income" to rows))
        // setFiles is called on the Main dispatcher, and runBlocking holds the test until it
        // returns.
        runBlocking(Dispatchers.Main) { model.preferences.setFiles(listOf(FilePair(file.path))) }
        // Waits until the store has read the workbook without errors, so a bad sheet stops the
        // test here rather than at a later screen.
        until(model.businessDataStore) { it != null && it.errors.isEmpty() }
    }

    /** The head of a business's block in the spreadsheet. */
    private fun head(type: String) = when (type) {
        "self-employment" -> listOf(listOf("Self Employment"), listOf("Type of Business", type), listOf("Trading Name", "Jane's Bakery"))
        "uk-property" -> listOf(listOf("UK Property"), listOf("Type of Business", type))
        else -> listOf(listOf("Foreign Property"), listOf("Type of Business", type), listOf("Property Name", "Villa"))
    }

    /**
     * The struct's JSON as text, searched for amounts by heldFiguresJob.
     */
    private fun json(struct: DataStruct) = DataStructSerializer.toJson(struct).toString()

    /**
     * Each screen runs in a 1600 by 1200 window with a five-minute limit, which leaves room for
     * the paced API requests.
     */
    private fun ui(test: DesktopComposeUiTest.() -> Unit) = runDesktopComposeUiTest(1600, 1200, testTimeout = 5.minutes) { test() }

    /** The app screen as main() shows it, on the selected business's tab. */
    private fun ProgramFixture.appScreen(test: DesktopComposeUiTest.() -> Unit) = ui { setContent { AppScreen(model) }; test() }

    /**
     * Waits up to a minute for any node whose text contains the given text.
     */
    private fun DesktopComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun DesktopComposeUiTest.waitFor(condition: () -> Boolean) = waitUntil(timeoutMillis = 60_000, condition = condition)

    /**
     * Counts the nodes showing the text, matching the whole text unless substring is set.
     */
    private fun DesktopComposeUiTest.count(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /** Presses the last button (or row) showing [text] once shown, through its action (the alerts' dialog may lie over it); how many show it. */
    private fun DesktopComposeUiTest.press(text: String, substring: Boolean = false): Int {
        waitFor { count(text, substring) > 0 }
        // Acting through OnClick instead of a click at the node's position means an overlying
        // dialog does not take the press.
        onAllNodesWithText(text, substring).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The count taken after the press lets a caller wait until the button disappears, as
        // heldFiguresJob does with its open button.
        return count(text, substring)
    }

    /** Closes the dialog, and waits until it is gone. */
    private fun DesktopComposeUiTest.close(button: String = "Close") {
        press(button)
        // Waits until no Close text remains, whichever button closed the dialog.
        waitFor { count("Close") == 0 }
    }

    /**
     * Counts the alerts with ERROR severity; a rise in this count is the sign the print steps wait
     * for.
     */
    private fun ProgramFixture.errorCount() = alerts().count { it.severity == ActivityItem.Severity.ERROR }

    /**
     * A screen of figures that the authority holds once sent (annual allowances and adjustments,
     * losses and claims), opened by [open] on the business's tab as the app screen shows it: the
     * spreadsheet's figures (1000), sent, are held under Jane's NI number at [path], and the tab
     * offers [reopen] for them; amended (1200), Load shows them beside the authority's, sent;
     * Delete, once confirmed, removes them. Print hands its page to the print dialog.
     */
    private fun <T : Any> ProgramFixture.heldFiguresJob(
        rows: (Int) -> List<List<Any?>>, path: String, prefill: StateFlow<T?>, figures: (T) -> DataStruct, open: String, reopen: String, load: String, confirmDelete: String,
    ) {
        // True once the model holds the amount in its figures' JSON text. The match is by
        // substring, so 1000 is found in 1000.0.
        fun T?.shows(amount: Int) = this != null && "$amount" in json(figures(this))
        // Checks the record the authority holds at path for the amount, by its text.
        fun held(amount: Int) = "$amount" in mtd.held(path).toString()
        // Taken before anything is pressed, so the print wait below responds only to new errors.
        val errors = errorCount()
        useWorkbook(rows(1000))
        appScreen {
            // Losses and claims are created on the end of year view.
            if (open == "Create") press("End of Year")
            // Keeps how many nodes show the open button. After sending, the test waits until fewer
            // show it, because the tab then offers reopen instead.
            val opens = press(open)
            waitFor { prefill.value.shows(1000) }
            press("Print")
            // The print dialog, which a headless run refuses, reports so.
            waitFor { errorCount() > errors }
            press("Send to HMRC")
            waitFor { held(1000) }
            close()
            waitFor { count(open) < opens }

            // A second workbook with 1200 replaces the first. Reopen and load then compare it with
            // the 1000 the authority holds.
            useWorkbook(rows(1200))
            press(reopen)
            press(load)
            // The comparison view puts this heading over the changed figures before they are sent.
            waitFor("Old Value -> New Value")
            waitFor { prefill.value.shows(1200) }
            press("Send to HMRC")
            waitFor { held(1200) }
            close()

            // Delete asks for confirmation first; the confirm button's text differs by screen, so
            // it is passed in.
            press(reopen)
            press("Delete")
            waitFor("Cancel")
            press(confirmDelete)
            // The deletion is done once the authority holds nothing at path.
            waitFor { mtd.held(path) == null }
        }
    }

    /**
     * A self-employment block with one section row and one figure row under it.
     */
    private fun selfEmployment(amount: Int, section: String, name: String) = head("self-employment") + listOf(listOf(section), listOf(name, amount))

    /**
     * The path of a business's annual summary for taxYear, matched against what the authority
     * holds.
     */
    private fun annual(type: String, summary: BusinessSummary) = "individuals/business/$type/$nino/${summary.businessId}/annual/$taxYear"

    @Test
    fun `a self-employment's annual allowances and adjustments are loaded beside the authority's, sent, amended and deleted`() = ProgramFixture().use { p ->
        val summary = p.business("self-employment", "Jane's Bakery")
        // Here open is Prepare, reopen is View / Amend and load is Load, and the figures sit in
        // the prefill's data.
        p.heldFiguresJob({ selfEmployment(it, "Annual Summary", "Trading Income Allowance") }, annual("self-employment", summary), p.model.selfEmploymentEntryPrefill,
            { it.data }, "Prepare", "View / Amend", "Load", "Delete")
    }

    @Test
    fun `a UK property's annual allowances and adjustments are loaded beside the authority's, sent, amended and deleted`() = ProgramFixture().use { p ->
        val summary = p.business("uk-property", "Flat 1")
        p.heldFiguresJob({ head("uk-property") + listOf(listOf("Annual Summary"), listOf("Property Income Allowance", it)) }, annual("property/uk", summary),
            p.model.ukPropertyEntryPrefill, { it.dataStruct }, "Prepare", "View / Amend", "Load Amendments", "Delete")
    }

    @Test
    fun `a foreign property's annual allowances and adjustments are loaded beside the authority's, sent, amended and deleted`() = ProgramFixture().use { p ->
        val summary = p.business("foreign-property", "Villas")
        p.heldFiguresJob({ head("foreign-property") + listOf(listOf("Annual Summary"), listOf("Property Income Allowance", it)) }, annual("property/foreign", summary),
            p.model.foreignPropertyEntryPrefill, { it.getData() }, "Prepare", "View / Amend", "Load Amendments", "Delete")
    }

    @Test
    fun `a business's losses and claims are created from the spreadsheet, amended, sent and deleted`() = ProgramFixture().use { p ->
        val summary = p.business("self-employment", "Jane's Bakery")
        // Losses and claims need the year filed first, so the workbook carries the quarter 4
        // figures that fileYear sends.
        p.useWorkbook(yearAndAdjustments("self-employment", "Turnover", "Cost of Goods"))
        p.fileYear(summary, p.model.selfEmploymentPeriodPrefill) { data, period -> p.model.putSEPeriodSubmission(nino, data.businessSummary, period) }
        // Losses are held under the loss-claims path for the tax year and business. Create is
        // pressed on the end of year view, as heldFiguresJob does for that open button.
        p.heldFiguresJob({ selfEmployment(it, "Losses and Claims", "Brought Forward Losses") }, "individuals/losses/$nino/businesses/$taxYear/loss-claims/${summary.businessId}",
            p.model.lossesAndClaimsPrefill, { it.dataStruct }, "Create", "Change", "Load Amendments", "Yes - Delete")
    }

    /** Files the business's year as its period screen sends the spreadsheet's cumulative update to quarter 4: its four quarters are fulfilled. */
    private fun <T> ProgramFixture.fileYear(summary: BusinessSummary, prefill: StateFlow<T?>, submit: (IEReturnProcessData, T) -> Unit) {
        // Waits until the business's returns are listed, then takes the quarter 4 return; single()
        // needs exactly one such return.
        val returns = until(model.niReturnsState) { it?.bsToIEReturnDetails?.get(summary.uniqueDescription)?.isNotEmpty() == true }!!
        val data = IEReturnProcessData(nino, summary.uniqueDescription, summary, returns.bsToIEReturnDetails!![summary.uniqueDescription]!!.single { it.quarter == 4 })
        // Setting the return data leads the model to build the period prefill that submit then
        // sends.
        model.setIeReturnData(data)
        submit(data, until(prefill) { it != null }!!)
        // Waits for a Success event; any other outcome leaves this wait running until its timeout.
        until(model.actionEvents) { it is SubmissionState.Success }
        // As dismissing the period screen does.
        model.setPendingSubmission(null)
        // Publishing the state again rereads the obligations. The wait ends when every return of
        // the business is fulfilled.
        model.publishCurrentState()
        until(model.niReturnsState) { it?.bsToIEReturnDetails?.get(summary.uniqueDescription)?.all { d -> d.isFulfilled } == true }
    }

    /**
     * A business source adjustable summary of the business, from its tab's end of year view as the
     * app screen shows it: New Adjustable Summary starts one and reports its id; selected, zero
     * adjustments are declared, and closing asks before they are discarded; selected again, Load
     * shows the spreadsheet's adjustments, Print hands them to the print dialog, and once they are
     * sent the adjusted calculation shows the [adjusted] figures beside the old ones.
     */
    private fun <A : Any> ProgramFixture.adjustableSummaryJob(
        summary: BusinessSummary, prefill: StateFlow<A?>, isZero: (A) -> Boolean, load: String, declareZero: String, discard: String, vararg adjusted: String,
    ) = appScreen {
        press("End of Year")
        press("New Adjustable Summary")
        // The new summary's calculation id, read from this business's listed summaries; single()
        // needs exactly one summary.
        val id = until(model.adjustableSummaries) { it?.getBusinessSources()?.any { s -> s.businessId == summary.businessId } == true }!!
            .getBusinessSources().single { it.businessId == summary.businessId }.getSummaries().single().calculationId
        waitFor { alerts().any { it.message == "Started a new adjustable summary for ${summary.uniqueDescription} with ID : $id" } }
        // The summary's row is found by its id followed by three spaces, matched as part of the
        // row's text.
        press("$id   ", substring = true)
        press(declareZero)
        // Declaring zero sets the prefill to zero adjustments. isZero reads that flag from
        // whichever model the screen uses.
        waitFor { prefill.value?.let(isZero) == true }
        // Closing with zero adjustments asks whether to discard them; the discard button's text
        // differs by business type.
        press("Close")
        close(discard)
        press("$id   ", substring = true)
        press(load)
        // Load fills the prefill from the spreadsheet, so it no longer reads as zero.
        waitFor { prefill.value?.let { !isZero(it) } == true }
        val errors = errorCount()
        press("Print")
        waitFor { errorCount() > errors }
        press("Send to HMRC")
        press("Adjusted Summary Calculation")
        // Each adjusted figure is shown after an arrow, beside its old value.
        adjusted.forEach { waitFor("-> $it") }
        // Each adjusted figure once, though both calculations hold it.
        adjusted.forEach { assertEquals(1, count("-> $it", substring = true), it) }
    }

    /**
     * The block files quarter 4 with an income of 1000 and an expense of 100, then lists any
     * adjustments under the adjustable summary heading.
     */
    private fun yearAndAdjustments(type: String, income: String, expense: String, vararg adjustment: List<Any?>) = head(type) + listOf(
        listOf("Quarterly Updates"), listOf("Cumulative Period Ending", "Quarter 4"), listOf(income, 1000), listOf(expense, 100),
        listOf("Business Source Adjustable Summary")) + adjustment.toList()

    @Test
    fun `a self-employment's adjustable summary is started and selected, zero adjustments are discarded, the spreadsheet's sent and shown adjusted`() = ProgramFixture().use { p ->
        val summary = p.business("self-employment", "Jane's Bakery")
        p.useWorkbook(yearAndAdjustments("self-employment", "Turnover", "Cost of Goods", listOf("Turnover", 250), listOf("Cost of Goods", 120)))
        p.fileYear(summary, p.model.selfEmploymentPeriodPrefill) { data, period -> p.model.putSEPeriodSubmission(nino, data.businessSummary, period) }
        // Adjustments of 250 and 120 on turnover of 1000 and cost of 100 give 1250 and 220. The
        // adjusted profit is 1250 minus 220, which is 1030.
        p.adjustableSummaryJob(summary, p.model.selfEmploymentSubmissionPrefill, { it.isZeroAdjustments }, "Load Adjustments", "Declare Zero Adjustments", "Discard",
            "1250", "220", "1030")
    }

    @Test
    fun `a UK property's adjustable summary is started and selected, zero adjustments are discarded, the spreadsheet's sent and shown adjusted`() = ProgramFixture().use { p ->
        val summary = p.business("uk-property", "Flat 1")
        p.useWorkbook(yearAndAdjustments("uk-property", "Period Amount", "Premises Running Costs", listOf("Total Rents Received", 100)))
        p.fileYear(summary, p.model.ukPropertyPeriodPrefill) { data, period -> p.model.putUKPPeriodSubmission(data.businessSummary.businessId, data.ieReturn.periodEndIso, period) }
        // Total rents received of 100, added to the period amount of 1000, gives 1100.
        p.adjustableSummaryJob(summary, p.model.ukPropertySubmissionPrefill, { it.isZeroAdjustments() }, "Load", "Declare Zero", "Proceed", "1100")
    }

    @Test
    fun `a foreign property's adjustable summary is started and selected, zero adjustments are discarded, the spreadsheet's sent and shown adjusted`() = ProgramFixture().use { p ->
        val summary = p.business("foreign-property", "Villas")
        p.useWorkbook(yearAndAdjustments("foreign-property", "Rent Amount", "Premises Running Costs", listOf("Total Rents Received", 100)))
        p.fileYear(summary, p.model.foreignPropertyPeriodPrefill) { data, period -> p.model.submitForeignPropertyPeriod(data.businessSummary.businessId, data.ieReturn.periodEndIso, period) }
        // A rent amount of 1000 plus the 100 adjustment gives 1100; the button labels follow this
        // screen's own wording.
        p.adjustableSummaryJob(summary, p.model.foreignPropertySubmissionPrefill, { it.isZeroAdjustments() }, "Load adjustments", "Declare adjustments as zero", "Discard", "1100")
    }
}
