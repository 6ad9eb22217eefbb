/*
 * Exercises the business tabs and the quarterly update jobs end to end. Each test builds a
 * ProgramFixture, registers businesses for the account at the authority, then calls the app
 * model's actions and waits on its StateFlows, sometimes rendering a screen to check what it shows
 * or refuses. The helpers share one pattern: set a selection on the model (active tab, workbook
 * files, IEReturnProcessData), then poll the matching flow with until while the model reloads.
 * prepareSubmitAmend runs one prepare, submit and amend cycle for all three business types, taking
 * each type's prefill and held-period flows, figures accessor, screen and submit call as
 * parameters.
 */
package unnamed

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** The business tabs' and quarterly updates' jobs, through the app model as main() joins it, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class QuarterlyUpdatesTest {
    /**
     * The national insurance number sent with every request and carried into each
     * IEReturnProcessData built by prepare.
     */
    private val nino = "AA123456A"

    /** Last tax year, whose four quarters have all ended. */
    private val taxYear = DateFormatter.taxYearOf(LocalDate.now().minusYears(1).toString())
    /**
     * ISO text of the first day of taxYear, taken from the first element of createLocalDateTax; it
     * is each business's commencement date and the start of quarter 1 in the raw updates.
     */
    private val yearStart = DateFormatter.createLocalDateTax(taxYear).first.toString()

    /** Waits for a flow's value; the API client sends at most three requests a second, as the authority asks. */
    private fun <T> ProgramFixture.until(flow: Flow<T>, predicate: (T) -> Boolean): T = await(flow, 60.seconds, predicate)

    /** Signs in, authorises Jane's account for [year] and sets up [businesses] at the authority; their ids. */
    private fun ProgramFixture.withBusinesses(vararg businesses: TestBusiness, year: String = taxYear): List<String> =
        withBusinesses(nino, year, *businesses)

    /**
     * Every test business starts on yearStart with cash accounting; of the extra pairs only
     * firstAccountingPeriodEndDate is read, and the field is null when it is not given.
     */
    private fun business(type: String, name: String, vararg more: Pair<String, String>) = TestBusiness(
        type, tradingName = name, commencementDate = yearStart, accountingType = "CASH",
        firstAccountingPeriodEndDate = more.toMap()["firstAccountingPeriodEndDate"],
    )

    /** Points the account at a workbook of [rows]. */
    private fun ProgramFixture.useWorkbook(rows: List<List<Any?>>) {
        // nanoTime makes each call write a distinct file, so setFiles receives a different file
        // list every time.
        val file = dir.resolve("income-${System.nanoTime()}.xlsx").toFile()
        writeWorkbook(file, mapOf("MTD_Income" to rows))
        // runBlocking holds the test until the new file list has been stored on the Main
        // dispatcher.
        runBlocking(Dispatchers.Main) { model.preferences.setFiles(listOf(FilePair(file.path))) }
        // After the first call the store is already non-null, so callers that need the new figures
        // also wait on a prefill flow for them.
        until(model.businessDataStore) { it != null }
    }

    /**
     * Serialises figures to JSON text so a test can search it for an amount.
     */
    private fun json(struct: DataStruct) = DataStructSerializer.toJson(struct).toString()

    /**
     * Sets the active tab by trading name, then waits until selectedBusinessState reports that
     * business; the !! holds because the predicate rejects null.
     */
    private fun ProgramFixture.selectTab(name: String): BusinessDetailExtended {
        model.setActiveTab(name)
        return until(model.selectedBusinessState) { it?.businessDetail?.tradingName == name }!!
    }

    /**
     * single throws when no summary or several summaries carry the name, and the !! chain throws
     * if the returns state has not loaded yet.
     */
    private fun ProgramFixture.summary(name: String): BusinessSummary =
        model.niReturnsState.value!!.businessData!!.summaries!!.single { it.tradingName == name }

    /** The business tab as the program shows it, once [button] stands on it: clicking its [index]th shows [refusal]. */
    private fun ProgramFixture.refusedOnTab(name: String, button: String, index: Int, refusal: String) = selectTab(name).let { runComposeUiTest {
        setContent { AppScreen(model) }
        // Waits until more than index nodes carry the button text, so the index below is in range.
        waitUntil(timeoutMillis = 50_000) { onAllNodesWithText(button).fetchSemanticsNodes().size > index }
        // The click is sent as the OnClick semantics action directly on the chosen node.
        onAllNodesWithText(button)[index].performSemanticsAction(SemanticsActions.OnClick)
        // The unmerged tree is searched so that refusal text nested inside a larger merged node is
        // still found.
        waitUntil(timeoutMillis = 50_000) { onAllNodesWithText(refusal, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } }

    @Test
    fun `quarter 4 is refused without a subscription, which the licence stand-in never gives`() = ProgramFixture().use { p ->
        val id = p.withBusinesses(business("self-employment", "Jane's Bakery")).single()
        // Quarters 1 to 3 filed as one cumulative update leave quarter 4 the open obligation that the tab shows.
        val update = """{"periodDates":{"periodStartDate":"$yearStart","periodEndDate":"${LocalDate.parse(yearStart).plusMonths(9).minusDays(1)}"},"periodIncome":{"turnover":1000}}"""
        // The update goes straight through the program's API client rather than the UI; getOrThrow
        // fails the test on an error result, and refresh then makes the model reload the
        // obligations.
        runBlocking { p.program.api.submitSelfEmploymentCumulative(nino, id, SelfEmploymentPeriod(DataStructSerializer.deserialize(update, "SelfEmploymentPeriod"))).getOrThrow() }
        p.model.refresh()
        // Passes once the single business's first open obligation is quarter 4, the state in which
        // the tab's first Prepare button (index 0) leads to the subscription refusal.
        p.until(p.model.niReturnsState) { it?.bsToIEReturnDetails?.values?.single()?.firstOrNull { d -> d.isOpen }?.quarter == 4 }
        p.refusedOnTab("Jane's Bakery", "Prepare", 0, "You need a current subscription to file for quarter 4.")
    }

    @Test
    fun `a filed quarter whose figures are gone with the authority shows no period screen, and the rest of the screen stays`() = ProgramFixture().use { p ->
        val id = p.withBusinesses(business("self-employment", "Jane's Bakery")).single()
        // The end is three months minus one day after the start, so only quarter 1 is filed.
        val update = """{"periodDates":{"periodStartDate":"$yearStart","periodEndDate":"${LocalDate.parse(yearStart).plusMonths(3).minusDays(1)}"},"periodIncome":{"turnover":1000}}"""
        runBlocking { p.program.api.submitSelfEmploymentCumulative(nino, id, SelfEmploymentPeriod(DataStructSerializer.deserialize(update, "SelfEmploymentPeriod"))).getOrThrow() }
        p.model.refresh()
        // Quarter 1 must be fulfilled and prepared, and the authority's figures for this business
        // must be loaded, before the period screen can appear.
        p.awaitFulfilled("Jane's Bakery", 1)
        p.prepare("Jane's Bakery", 1)
        p.until(p.model.selfEmploymentPeriods) { it?.containsKey(id) == true }
        runComposeUiTest {
            setContent { AppScreen(p.model) }
            waitUntil(timeoutMillis = 50_000) { onAllNodesWithText("Process Self-Employment Obligation").fetchSemanticsNodes().isNotEmpty() }
            // runOnIdle raises the source error on the UI thread once composition settles, so the
            // error is showing before the reset.
            runOnIdle { p.model.showSourceError("Source data", "Turnover cannot be read") }
            // The menu's Reset HMRC Authority: the quarter stays selected, its figures are no longer read.
            p.model.resetSession()
            // The period screen's title must vanish after the reset while the error text stays,
            // which is the test's point.
            waitUntil(timeoutMillis = 50_000) { onAllNodesWithText("Process Self-Employment Obligation").fetchSemanticsNodes().isEmpty() }
            onAllNodesWithText("Turnover cannot be read", substring = true).onFirst().assertExists()
        }
    }

    @Test
    fun `the quarters choice is refused before the new tax year starts`() = ProgramFixture().use { p ->
        val nextYear = DateFormatter.taxYearOf(LocalDate.now().plusYears(1).toString())
        p.withBusinesses(business("self-employment", "Jane's Bakery"), year = nextYear)
        p.refusedOnTab("Jane's Bakery", "Make quarters choice", 0, "You cannot change accounting periods until the new tax year has started.")
    }

    /** Prepares the obligation of [quarter] of the business: the selection the business tab's Prepare makes. */
    private fun ProgramFixture.prepare(name: String, quarter: Int): IEReturnProcessData {
        val summary = summary(name)
        // Obligations are keyed by the summary's uniqueDescription; single throws unless the
        // quarter appears exactly once.
        val detail = model.niReturnsState.value!!.bsToIEReturnDetails!![summary.uniqueDescription]!!.single { it.quarter == quarter }
        // Setting the data on the model is what makes it load the prefill from the workbook and
        // the figures already held by the authority.
        return IEReturnProcessData(nino, summary.uniqueDescription, summary, detail).also { model.setIeReturnData(it) }
    }

    /**
     * summary(name) runs only once the state is non-null, because the safe call on state
     * short-circuits first.
     */
    private fun ProgramFixture.awaitFulfilled(name: String, quarter: Int) = until(model.niReturnsState) { state ->
        state?.bsToIEReturnDetails?.get(summary(name).uniqueDescription)?.single { it.quarter == quarter }?.isFulfilled == true
    }

    @Test
    fun `each business of the account gets its tab, and its detail report opens`() = ProgramFixture().use { p ->
        p.withBusinesses(business("self-employment", "Jane's Bakery"), business("uk-property", "Flat 1"), business("foreign-property", "Villa"))
        // until returns the tab names only once all three are present, so isNotEmpty then holds.
        assertTrue(p.until(p.model.tabNames) { it.containsAll(listOf("Jane's Bakery", "Flat 1", "Villa")) }.isNotEmpty())
        assertEquals("uk-property", p.selectTab("Flat 1").businessDetail.typeOfBusiness)
        val bakery = p.selectTab("Jane's Bakery")
        assertEquals("CASH", bakery.accountingType)
        runComposeUiTest {
            val shown = androidx.compose.runtime.mutableStateOf<BusinessDetailExtended?>(null)
            setContent {
                // The panel is rendered alone with empty lists and no-op callbacks; the one
                // callback that sets shown is what the Business Details click triggers, which then
                // composes the report dialog.
                BusinessTabPanel(0, bakery, taxYear, emptyList(), null, null, emptyList(), {}, null, { shown.value = bakery }, {}, {}, {}, {}, {}, {}, {}, {})
                shown.value?.let { BusinessDetailDialog(it.businessDetail) { shown.value = null } }
            }
            onNodeWithText("Business Details").performClick()
            onNodeWithText("Business Detail Report").assertExists()
            onNodeWithText(bakery.businessDetail.businessId).assertExists()
        }
    }

    @Test
    fun `the quarterly period type is chosen and sent`() = ProgramFixture().use { p ->
        p.withBusinesses(business("self-employment", "Jane's Bakery"))
        val bakery = p.selectTab("Jane's Bakery")
        runComposeUiTest {
            // Choosing Calendar in the dialog goes to setQuarterlyPeriodType for this business.
            setContent { QuartersChoiceDialog(bakery.businessDetail, { p.model.setQuarterlyPeriodType(bakery.businessDetail, it) }, {}) }
            onNodeWithText("Calendar").performClick()
        }
        // Waits until the selected business carries a quarterly type choice, then checks that it
        // reads calendar.
        assertEquals("calendar", p.until(p.model.selectedBusinessState) { it?.businessDetail?.quarterlyTypeChoice != null }!!.businessDetail.quarterlyTypeChoice!!.quarterlyPeriodType)
        // The authority's quarters now end on the last day of a month.
        val quarters = p.until(p.model.niReturnsState) { s -> s?.bsToIEReturnDetails?.values?.single()?.first()?.periodEndIso?.endsWith("-05") == false }
        // The first calendar quarter ends on day 30 of its month.
        assertEquals(30, LocalDate.parse(quarters!!.bsToIEReturnDetails!!.values.single().first().periodEndIso).dayOfMonth)
    }

    /**
     * Prepare on quarter 1 shows the spreadsheet's cumulative figures (turnover or rent 1000) while
     * the authority holds none; Submit sends them and the obligation turns fulfilled; View / Amend
     * shows the authority's figures beside the amended spreadsheet's (1200) and sends those; opened
     * again, the quarter shows the authority's new figures.
     */
    private fun <T : Any> ProgramFixture.prepareSubmitAmend(
        name: String,
        rows: (Int) -> List<List<Any?>>,
        prefill: StateFlow<T?>,
        held: StateFlow<Map<String, T>?>,
        figures: (T) -> DataStruct,
        screen: @Composable (IEReturnProcessData, T?, T?) -> Unit,
        submit: (IEReturnProcessData, T) -> Unit,
    ) {
        // True when the amount appears as text anywhere in the serialised figures.
        fun T.shows(amount: Int) = "$amount" in json(figures(this))
        useWorkbook(rows(1000))
        val open = prepare(name, 1)
        val id = open.businessSummary.businessId
        // The first submission uses the prefill once it carries 1000; at that point the authority
        // holds no figures for the business.
        submit(open, until(prefill) { it?.shows(1000) == true }!!)
        assertNull(held.value?.get(id))
        // A Success action event must come first, and then the obligation must turn fulfilled.
        until(model.actionEvents) { it is SubmissionState.Success }
        awaitFulfilled(name, 1)

        // A new workbook with 1200 and a fresh prepare of the now fulfilled quarter give the
        // amendment's prefill, while held still returns the authority's 1000.
        useWorkbook(rows(1200))
        val fulfilled = prepare(name, 1)
        val amended = until(prefill) { it?.shows(1200) == true }!!
        val old = until(held) { it?.get(id)?.shows(1000) == true }!![id]!!
        runComposeUiTest {
            // The screen gets the old and amended figures, so it shows the Fulfilled status and
            // the comparison header.
            setContent { screen(fulfilled, old, amended) }
            onNodeWithText("Fulfilled").assertExists()
            onNodeWithText("Old Value -> New Value").assertExists()
        }
        // Waiting for Pending first ensures the Success awaited after the next submit belongs to
        // the amendment, not the first submission.
        until(model.actionEvents) { it is SubmissionState.Pending }
        submit(fulfilled, amended)
        until(model.actionEvents) { it is SubmissionState.Success }
        // Preparing again reloads the authority's figures, which must now read 1200, both in held
        // and on the full screen.
        prepare(name, 1)
        until(held) { it?.get(id)?.shows(1200) == true }
        runComposeUiTest {
            setContent { AppScreen(model) }
            waitUntil(timeoutMillis = 50_000) { onAllNodesWithText("1200", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun `a self-employment's quarterly update is prepared, submitted, viewed and amended`() = ProgramFixture().use { p ->
        p.withBusinesses(business("self-employment", "Jane's Bakery"))
        // The rows carry a section header, type, trading name and one quarter-1 column; only the
        // turnover varies between the two workbooks. The screen gets a fixed Pending(true) state
        // and no-op callbacks.
        p.prepareSubmitAmend("Jane's Bakery", { turnover ->
            listOf(listOf("Self Employment"), listOf("Type of Business", "self-employment"), listOf("Trading Name", "Jane's Bakery"),
                listOf("Quarterly Updates"), listOf("Cumulative Period Ending", "Quarter 1"), listOf("Turnover", turnover), listOf("Cost of Goods", 100))
        }, p.model.selfEmploymentPeriodPrefill, p.model.selfEmploymentPeriods, { it.getData() },
            { data, old, new -> SelfEmploymentPeriodScreen(data, p.model.isBusy, false, old, new, SubmissionState.Pending(true), {}, {}, {}, {}) },
        ) { data, period -> p.model.putSEPeriodSubmission(data.nino, data.businessSummary, period) }
    }

    @Test
    fun `a UK property's quarterly update is prepared, submitted, viewed and amended`() = ProgramFixture().use { p ->
        p.withBusinesses(business("uk-property", "Flat 1"))
        // The UK property rows have no trading name row; the business is matched by its type, and
        // Period Amount carries the rent that varies.
        p.prepareSubmitAmend("Flat 1", { rent ->
            listOf(listOf("UK Property"), listOf("Type of Business", "uk-property"),
                listOf("Quarterly Updates"), listOf("Cumulative Period Ending", "Quarter 1"), listOf("Period Amount", rent), listOf("Premises Running Costs", 20))
        }, p.model.ukPropertyPeriodPrefill, p.model.ukPropertyPeriods, { it.data },
            { data, old, new -> UkPropertyPeriodScreen(data, p.model.isBusy, false, old, new, SubmissionState.Pending(true), {}, {}, {}, {}) },
        ) { data, period -> p.model.putUKPPeriodSubmission(data.businessSummary.businessId, data.ieReturn.periodEndIso, period) }
    }

    @Test
    fun `a foreign property's quarterly update is prepared, submitted, viewed and amended`() = ProgramFixture().use { p ->
        p.withBusinesses(business("foreign-property", "Villas"))
        // A property detail named Villa is saved and loaded first, so the workbook's Property Name
        // row has a property to match.
        p.model.saveForeignPropertyDetail(p.summary("Villas"), ForeignPropertyDetail(propertyName = "Villa", countryCode = "FRA"))
        p.until(p.model.propertyDetailsState) { it.any { d -> d.propertyName == "Villa" } }
        p.prepareSubmitAmend("Villas", { rent ->
            listOf(listOf("Foreign Property"), listOf("Type of Business", "foreign-property"), listOf("Property Name", "Villa"),
                listOf("Quarterly Updates"), listOf("Cumulative Period Ending", "Quarter 1"), listOf("Rent Amount", rent), listOf("Premises Running Costs", 100))
        }, p.model.foreignPropertyPeriodPrefill, p.model.foreignPropertyPeriods, { it.getStruct() },
            { data, old, new -> ForeignPropertyPeriodScreen(data, p.model.isBusy, false, old, new, p.model.propertyDetailsState.value, SubmissionState.Pending(true), {}, {}, {}, {}) },
        ) { data, period -> p.model.submitForeignPropertyPeriod(data.businessSummary.businessId, data.ieReturn.periodEndIso, period) }
    }

    @Test
    fun `the accounting type is read and changed`(): Unit = ProgramFixture().use { p ->
        p.withBusinesses(business("self-employment", "Jane's Bakery"))
        assertEquals("CASH", p.selectTab("Jane's Bakery").accountingType)
        // Changes the accounting type from CASH to ACCRUALS and waits for the selected business to
        // report it.
        p.model.updateBusiness(p.summary("Jane's Bakery"), "ACCRUALS")
        p.until(p.model.selectedBusinessState) { it?.accountingType == "ACCRUALS" }
    }

    @Test
    fun `periods of account are added and removed`(): Unit = ProgramFixture().use { p ->
        p.withBusinesses(business("self-employment", "Jane's Bakery"))
        assertNull(p.selectTab("Jane's Bakery").periodsOfAccount)
        // One period of account running six months from the start of the tax year.
        val periods = listOf(PeriodsOfAccount.PeriodDates(yearStart, LocalDate.parse(yearStart).plusMonths(6).toString()))
        p.model.updatePeriodsOfAccount(p.summary("Jane's Bakery"), PeriodsOfAccount(true, periods))
        p.until(p.model.selectedBusinessState) { it?.periodsOfAccount?.periodsOfAccountDates == periods }
        // Turning periods of account off sends no dates, so both the flag and the dates must read
        // false and null afterwards.
        p.model.updatePeriodsOfAccount(p.summary("Jane's Bakery"), PeriodsOfAccount(false))
        p.until(p.model.selectedBusinessState) { it?.periodsOfAccount?.periodsOfAccount == false && it.periodsOfAccount.periodsOfAccountDates == null }
    }

    @Test
    fun `the late accounting date rule is read, disapplied and withdrawn`(): Unit = ProgramFixture().use { p ->
        p.withBusinesses(business("self-employment", "Jane's Bakery", "firstAccountingPeriodEndDate" to "${yearStart.take(4)}-12-31"))
        assertEquals(LateAccountingDateRule(disapply = false, eligible = true), p.selectTab("Jane's Bakery").lateAcDateRule)
        // disapply sets the rule's disapply flag, and withdraw below clears it again.
        p.model.updateBusinessDetail(p.summary("Jane's Bakery"), "disapply")
        p.until(p.model.selectedBusinessState) { it?.lateAcDateRule?.disapply == true }
        p.model.updateBusinessDetail(p.summary("Jane's Bakery"), "withdraw")
        p.until(p.model.selectedBusinessState) { it?.lateAcDateRule?.disapply == false }
    }

    @Test
    fun `foreign property details are read, added and ended through Manage Properties`(): Unit = ProgramFixture().use { p ->
        p.withBusinesses(business("foreign-property", "Villas"))
        // The business starts with no property details.
        assertEquals(emptyList(), p.model.propertyDetailsState.value)
        runComposeUiTest {
            // With a business id, MessageBanner renders the Manage Properties form used below.
            setContent { MessageBanner(p.model, p.summary("Villas").businessId) {} }
            onNodeWithText("Property name").performTextInput("Villa")
            // The country is typed in lower case; the assertion below expects it stored as FRA.
            onNodeWithText("Country (e.g. FRA)").performTextInput("fra")
            onNodeWithText("Add Property").performClick()
            val villa = p.until(p.model.propertyDetailsState) { it.isNotEmpty() }.single()
            assertEquals("Villa" to "FRA", villa.propertyName to villa.countryCode)
            assertNotNull(villa.propertyId)
            // The end date is the end of the calendar year given by taxYear's first four
            // characters.
            onNodeWithText("End date (yyyy-mm-dd)").performTextInput("$taxYear".take(4) + "-12-31")
            // Clicking End is retried until it succeeds, because the button can be missing until
            // the added property has loaded; runCatching absorbs each failed attempt.
            waitUntil(timeoutMillis = 60_000) { runCatching { onNodeWithText("End").performClick() }.isSuccess }
            // An ended property reports disposal as its end reason.
            p.until(p.model.propertyDetailsState) { it.singleOrNull()?.endReason == "disposal" }
        }
    }
}
