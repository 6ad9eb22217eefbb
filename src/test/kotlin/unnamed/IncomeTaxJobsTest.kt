package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.TestBusiness

/** The Income Tax tab's jobs, on the tab as TabsPanel shows it, the final declaration from an intent to finalise calculation's dialog. */
@OptIn(ExperimentalTestApi::class)
class IncomeTaxJobsTest {
    private val nino = "AB123456C"

    /** A signed-in user's account with the authority held, and a self-employment whose expenses ([costOfGoods]) exceed its income this tax year. */
    private fun ProgramFixture.account(costOfGoods: Int = 3000): ActiveAccount {
        signIn()
        runBlocking(Dispatchers.Main) {
            model.preferences.saveAccount(AccountSettings("Jane", nino = nino))
            model.preferences.selectAccount("Jane")
        }
        // authorise reads the selection's current value, so the new NI number must be selected
        // before it is called.
        await(model.clientSelection) { it?.nino == nino }
        authorise()
        // The start date of the current tax year; the period below runs from it for one month.
        val (start, _) = DateFormatter.createLocalDateTax(DateFormatter.currentTaxYear())
        // The API client is rebuilt with the new tokens just after the authority is given: retried until it answers.
        val business = retried { program.api.saveTestBusiness(nino, TestBusiness("self-employment", "Jane's Shop", commencementDate = "2020-01-01")) }
            .bodyText.let { (Json.parseToJsonElement(it).jsonObject["businessId"] as JsonPrimitive).content }
        // Turnover is 1000, so the default expenses of 3000 leave a loss of 2000, which the Assist
        // test finds as expenses exceeding income; expenses of 100 leave a profit instead.
        val period = DataStructSerializer.deserialize(
            """{"periodDates":{"periodStartDate":"$start","periodEndDate":"${start.plusMonths(1)}"},"periodIncome":{"turnover":1000},"periodExpenses":{"costOfGoods":$costOfGoods}}""",
            "SelfEmploymentPeriod")
        retried { program.api.submitSelfEmploymentCumulative(nino, business, SelfEmploymentPeriod(period)) }
        // After the refresh, the selection is read again until it is authorised, and that account
        // is returned, so the result is never null.
        model.refresh()
        return await(model.clientSelection) { it?.isAuthorised == true }!!
    }

    /**
     * Calls up to 51 times, pausing 100 ms after each failure, so about five seconds in all. A
     * thrown exception and a failed Result both count as failures, and the last failure is thrown.
     * Once a call succeeds, the remaining rounds do nothing.
     */
    private fun <T> retried(call: suspend () -> Result<T>): T = runBlocking {
        val attempt = suspend { runCatching { call().getOrThrow() } }
        var result = attempt()
        repeat(50) { if (result.isFailure) { delay(100); result = attempt() } }
        result.getOrThrow()
    }

    /** The tab, with its calculations' dialogs, where an intent to finalise calculation is declared. */
    @Composable
    private fun IncomeTaxTab(model: ForeignPropertyViewModel) {
        // Nothing is composed until an account is selected; the calculations and NI returns are
        // collected so that the tab recomposes as they load.
        val account = model.clientSelection.collectAsState().value ?: return
        val calculations = model.taxCalculations.collectAsState()
        val returns = model.niReturnsState.collectAsState()
        IncomeTaxTabPanel(model, account, calculations.value, returns.value?.finalObligations) {}
    }

    private fun ui(p: ProgramFixture, test: DesktopComposeUiTest.() -> Unit) = runDesktopComposeUiTest(1600, 1200) {
        setContent { IncomeTaxTab(p.model) }
        test()
    }

    /**
     * Passes once any node contains the text as a substring, so one match among many is enough;
     * fails after 50 seconds.
     */
    private fun DesktopComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 50_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns only once the model's calculation list holds one calculation of the type, so the tab
     * has it when it is first composed.
     */
    private fun ProgramFixture.trigger(account: ActiveAccount, type: String) {
        model.triggerTaxCalculation(account, type)
        await(model.taxCalculations) { list -> list?.calculations.orEmpty().any { it.calculationType == type } }
    }

    @Test
    fun `in-year, intent-to-amend and intent-to-finalise calculations are triggered from the tab and listed`() = ProgramFixture().use { p ->
        p.account()
        ui(p) {
            waitFor("Tax Calculations")
            // Holds the label the selector is taken to show, In-Year at first. To change the type,
            // the shown label is clicked to open the choices, and the last node with the new label
            // is clicked.
            var shown = "In-Year"
            for ((label, type) in listOf("In-Year" to "in-year", "Intent to Amend" to "intent-to-amend", "Intent to Finalise" to "intent-to-finalise")) {
                if (label != shown) {
                    onNodeWithText(shown).performClick()
                    onAllNodesWithText(label).onLast().performClick()
                    shown = label
                }
                onNodeWithText("Trigger Tax Calculation").performClick()
                waitFor(type)
            }
            // One View button for each of the three calculations triggered.
            assertEquals(3, onAllNodesWithText("View").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun `a calculation's summary and details are shown, and its Print gives the code's notice`() = ProgramFixture().use { p ->
        p.trigger(p.account(), "in-year")
        ui(p) {
            waitFor("View")
            onNodeWithText("View").performClick()
            waitFor("Summary")
            // The income tax totals in the summary; every figure, by its path, in the details.
            onNodeWithText("Income Tax Charged").assertExists()
            onNodeWithText("Details").assertExists()
            onNodeWithText("Tax Calculation / Income Tax / Income Tax Charged").assertExists()
            onNodeWithText("Print").performClick()
            // Print only raises this alert, which is read from the model on the main thread.
            waitUntil(timeoutMillis = 50_000) { p.alerts().any { it.message == "Printing of Tax Calculations is still to be implemented" } }
        }
    }

    @Test
    fun `the HMRC Assist report of a calculation is shown, printed and acknowledged on closing`() = ProgramFixture().use { p ->
        p.trigger(p.account(), "in-year")
        ui(p) {
            waitFor("Assist")
            onNodeWithText("Assist").performClick()
            waitFor("Expenses exceed income")
            // Error alerts are counted before Print, so a rise proves that the refused print was
            // reported.
            val errors = p.alerts().count { it.severity == ActivityItem.Severity.ERROR }
            // The report's pages go to the platform's print dialog, which a headless run refuses.
            onNodeWithText("Print").performClick()
            waitUntil(timeoutMillis = 50_000) { p.alerts().count { it.severity == ActivityItem.Severity.ERROR } > errors }
            // The report is taken while the dialog is open, because closing sets this flow to
            // null.
            val report = p.model.calculationWithAssistFlow.value!!.second
            onNodeWithText("Close").performClick()
            waitUntil(timeoutMillis = 50_000) { p.model.calculationWithAssistFlow.value == null }
            val held = "individuals/self-assessment/assist/reports/$nino/${report.reportId}/${report.correlationId}"
            waitUntil(timeoutMillis = 50_000) { p.mtd.held(held)?.jsonObject?.get("acknowledged") == JsonPrimitive(true) }
        }
    }

    @Test
    fun `a calculation without an HMRC Assist report is headed by its tax year`() = ProgramFixture().use { p ->
        val account = p.account(costOfGoods = 100)
        // With expenses of 100 against turnover of 1000, there is no loss for the report to raise.
        p.trigger(account, "in-year")
        ui(p) {
            waitFor("Assist")
            onNodeWithText("Assist").performClick()
            waitFor("HMRC Assist Report")
            onNodeWithText("($nino) ${account.taxYear()} for calculation", substring = true).assertExists()
        }
    }

    @Test
    fun `tax liability adjustments opened after a calculation are sent, declared, loaded beside the authority's and deleted, and a bad one is reported`() = ProgramFixture().use { p ->
        p.account()
        val xlsx = Files.createTempFile(p.dir, "income", ".xlsx").toFile()
        // Writes the MTD_Income sheet with a 150 adjustment for the given year; it is called again
        // below to replace the file's content.
        val workbook = { year: String -> writeWorkbook(xlsx, mapOf("MTD_Income" to listOf(listOf("Tax Liability Adjustments"), listOf("Amount", 150), listOf("Tax Year", year)))) }
        workbook("2023-24")
        runBlocking(Dispatchers.Main) { p.model.preferences.addFile(FilePair(xlsx.path)) }
        // Set before composing, so that AppScreen opens on this tab.
        p.model.setActiveTab("Income Tax")
        runDesktopComposeUiTest(1600, 1200) {
            setContent { AppScreen(p.model) }
            // The program's messages stand over the tab: its buttons are clicked by their semantics.
            val click = { text: String -> onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick) }
            waitFor("Trigger Tax Calculation")
            click("Trigger Tax Calculation")
            waitFor("View")
            click("Tax Liability Adjustments")
            waitFor("Carry Back Losses Decrease")
            // The test waits until Send to HMRC is enabled, since the button shows before it can
            // be used.
            waitUntil(timeoutMillis = 50_000) { onAllNodes(hasText("Send to HMRC") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            click("Send to HMRC")
            val held = "individuals/tax-liability/adjustments/$nino/${DateFormatter.currentTaxYear()}"
            waitUntil(timeoutMillis = 50_000) { p.mtd.held(held)?.jsonObject?.get("submittedOn") != null }
            assertEquals("""{"amount":150,"taxYear":"2023-24"}""", p.mtd.held(held)!!.jsonObject["carryBackLossesDecrease"].toString())
            click("Close")
            // Declared: the spreadsheet's figures are loaded beside the authority's.
            click("Tax Liability Adjustments")
            waitFor("Submitted ")
            click("Load")
            waitFor("Old Value -> New Value")
            click("Close")
            click("Tax Liability Adjustments")
            click("Delete")
            onAllNodesWithText("Delete")[1].performSemanticsAction(SemanticsActions.OnClick)
            waitUntil(timeoutMillis = 50_000) { p.mtd.held(held) == null }
            // The sheet is rewritten with a slash-separated year, and the program reports it by
            // quoting that year.
            workbook("2024/25")
            waitFor("'2024/25'")
        }
    }

    @Test
    fun `an intent to finalise calculation is declared from its dialog, which the authority refuses a second time`() = ProgramFixture().use { p ->
        val account = p.account()
        p.trigger(account, "intent-to-finalise")
        // The single calculation triggered; its id must be the one that the declaration names.
        val id = p.model.taxCalculations.value!!.calculations.single().calculationId
        ui(p) {
            waitFor("View")
            onNodeWithText("View").performClick()
            waitFor("Send to HMRC")
            onNodeWithText("Send to HMRC").performClick()
            // The last final obligation shows as fulfilled once the declaration has been accepted.
            p.await(p.model.niReturnsState) { it?.finalObligations?.obligations?.lastOrNull()?.fulfilled == true }
            assertEquals(JsonPrimitive(id), p.mtd.held("final-declaration/$nino/${account.taxYear}")?.jsonObject?.get("calculationId"))
            onNodeWithText("Send to HMRC").performClick()
            waitUntil(timeoutMillis = 50_000) { p.alerts().any { it.message.startsWith("Failed submitting Final Declaration") } }
            assertEquals(1, p.alerts().count { it.message.startsWith("Success submitting Final Declaration") })
        }
    }
}
