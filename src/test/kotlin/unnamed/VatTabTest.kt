/*
 * Drives the VAT tab through Compose UI tests against the program that ProgramFixture assembles.
 * Each test signs Jane in, saves and selects her VAT account and usually authorises it. It then
 * either writes a spreadsheet for the first open obligation (prepare) or files the oldest quarter
 * straight through the API (fileOldest) before rendering VatTabPanel or the return dialog. The
 * model loads from the server asynchronously, so screen checks go through scrollTo and waitFor,
 * which retry for up to 50 seconds. Model state is read through the fixture's await.
 */
package unnamed

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.VatObligations.VatObligation
import uk.co.norviria.pcitsabridge.data.VatReturn

/** The VAT tab's jobs, on the program as main() joins it, against the stand-in for HMRC. */
@OptIn(ExperimentalTestApi::class)
class VatTabTest {
    /**
     * Nine digits, the form a VRN takes. saveAccount waits until the client selection carries this
     * value.
     */
    private val vrn = "123456789"
    /**
     * Boxes 3 and 5 are left out because the builder derives them. Here box 3 is 500.25 + 20 =
     * 520.25 and box 5 is 520.25 - 120 = 400.25, as the Prepare test expects.
     */
    private val boxes = listOf("BOX1" to 500.25, "BOX2" to 20.0, "BOX4" to 120.0, "BOX6" to 2500.0, "BOX7" to 600.0, "BOX8" to 30.0, "BOX9" to 40.0)

    /** Jane's VAT account, selected after sign-in, with HMRC's authority unless asked otherwise. */
    private fun ProgramFixture.vatAccount(authorise: Boolean = true) {
        signIn()
        saveAccount()
        if (authorise) authorise()
    }

    private fun ProgramFixture.saveAccount(files: List<FilePair> = emptyList()) {
        // Saving and selecting run on the main dispatcher. The wait that follows matches both the
        // VRN and the file list, so later steps do not run against the earlier selection.
        runBlocking(Dispatchers.Main) {
            model.preferences.saveAccount(AccountSettings("Jane", vrn = vrn, files = files))
            model.preferences.selectAccount("Jane")
        }
        await(model.clientSelection) { it?.vrn == vrn && it.files == files }
    }

    /**
     * The obligations in the order the model holds them. prepare takes the first open one from
     * this list and fileOldest takes the very first.
     */
    private fun ProgramFixture.obligations() = await(model.vatObligations) { it != null }!!.obligations

    /** A spreadsheet with the boxes of the first open obligation's period; the account reads it. */
    private fun ProgramFixture.prepare(boxes: List<Pair<String, Double>> = this@VatTabTest.boxes): VatObligation {
        val open = obligations().first { it.open }
        // Excel keeps a date as a day number in which 1970-01-01 is 25569. So 2024-04-01, epoch
        // day 19814, becomes 45383, the value the builder test writes by hand.
        val day = { iso: String -> LocalDate.parse(iso).toEpochDay() + 25569 }
        val file = dir.resolve("vat.xlsx").toFile()
        // One row: a label, the period start and end in columns B and C, then the box values from
        // column D onwards. The label Q1 only has to agree with the named ranges, because the
        // builder finds the period by its dates.
        writeWorkbook(file, mapOf("VAT" to listOf(listOf("Q1", day(open.start), day(open.end)) + boxes.map { it.second })),
            mapOf("Q1_VAT_PERIOD_START" to "VAT!\$B\$1", "Q1_VAT_PERIOD_END" to "VAT!\$C\$1") +
                boxes.mapIndexed { i, (box, _) -> "Q1_VAT_$box" to "VAT!\$${'D' + i}\$1" })
        saveAccount(listOf(FilePair(file.path)))
        // The wait ensures the workbook has been read into the business data before any test opens
        // the return dialog.
        await(model.businessDataStore) { it != null }
        return open
    }

    /** Files the oldest quarter's return late, owing £800, as if from elsewhere. */
    private fun ProgramFixture.fileOldest(): VatObligation {
        val oldest = obligations().first()
        // The boxes are positional: 1000, 0, 1000, 200, 800, 5000, 1000, 0, 0. The server charges
        // box 3 less box 4, which is £800. The oldest quarter's due date is months past, so the
        // filing is late and the unpaid charge draws 2%, which is £16.
        runBlocking { program.api.submitVatReturn(vrn, VatReturn(oldest.periodKey, 1000.0, 0.0, 1000.0, 200.0, 800.0, 5000.0, 1000.0, 0.0, 0.0)).getOrThrow() }
        // The return went in without the model's knowledge, so refresh makes it fetch again. The
        // wait holds until the late payment penalty has arrived.
        model.refresh()
        await(model.vatPenalties) { it?.latePaymentPenalty?.details?.isNotEmpty() == true }
        return oldest
    }

    private fun ComposeUiTest.scrollTo(text: String) {
        // Retries the scroll until the text exists under the scrollable node, since data arrives
        // after the first composition. onNode needs exactly one scrollable node on screen.
        waitUntil(timeoutMillis = 50_000) { runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    }

    /**
     * Answers false instead of failing, so it can sit inside waitUntil and assertTrue.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.waitFor(text: String) = waitUntil(timeoutMillis = 50_000) { shows(text) }

    @Test
    fun `the tab asks to sign in to HMRC, then shows the registration, obligations, liabilities, payments and penalties`() = ProgramFixture().use { p ->
        p.vatAccount(authorise = false)
        runComposeUiTest {
            setContent { VatTabPanel(p.model) }
            mainClock.advanceTimeBy(21_000)
            // Before HMRC authority is given, the tab has to show the sign-in prompt.
            onNodeWithText("Sign in to HMRC", substring = true).assertExists()

            p.authorise()
            val oldest = p.fileOldest()
            // £100 from the bank leaves £700 of the £800 charge outstanding, and the penalty
            // becomes 2% of 700, which is £14.00. The wait on payments confirms that the refresh
            // has brought the payment in.
            p.mtd.receiveVatPayment(vrn, 100.0)
            p.model.refresh()
            p.await(p.model.vatPayments) { it?.payments?.isNotEmpty() == true }
            // scrollTo fails the test after 50 seconds if any of these texts never appears, so
            // this loop is the assertion.
            for (text in listOf("VAT Registration", "since ${DateFormatter.format(p.model.vatCustomerInfo.value!!.regDate)}",
                "VAT Obligations", oldest.period, "View", "VAT Liabilities", "VAT Return Debit Charge", "£800.00", "£700.00",
                "VAT Payments", "£100.00", "VAT Late Submission Penalties", "Penalty points:", "VAT Late Payment Penalties", "£14.00")) {
                scrollTo(text)
            }
        }
    }

    @Test
    fun `Prepare on an open obligation shows boxes 1 to 9 from the spreadsheet`() = ProgramFixture().use { p ->
        p.vatAccount()
        val open = p.prepare()
        runComposeUiTest {
            setContent { VatTabPanel(p.model) }
            scrollTo("Prepare Next Return")
            onNodeWithText("Prepare Next Return").performClick()
            waitFor("Box 1: VAT Due on Sales")
            // The dialog names the period beside the obligations list.
            assertTrue(onAllNodesWithText(open.period).fetchSemanticsNodes().size > 1)
            for (text in listOf("£500.25", "Box 2: VAT Due on Acquisitions from EU", "£20.00", "Box 3: Total VAT Due", "£520.25",
                "Box 4: VAT Reclaimed on Purchases", "£120.00", "Box 5: Net VAT due", "£400.25", "Box 6: Total Value Sales (Ex VAT)", "£2500",
                "Box 7: Total Value Purchases (Ex VAT)", "£600", "Box 8: Total Goods Supplied to EU (Ex VAT)", "£30",
                "Box 9: Total Acquisitions from EU (Ex VAT)", "£40")) {
                onNodeWithText(text).assertExists()
            }
            // Each box says where in the spreadsheet it was read.
            assertTrue(shows("vat.xlsx"))
        }
    }

    @Test
    fun `Submit asks for the declaration and sends the return, and the obligation turns fulfilled`() = ProgramFixture().use { p ->
        p.vatAccount()
        val open = p.prepare()
        runComposeUiTest {
            setContent { VatTabPanel(p.model) }
            scrollTo("Prepare Next Return")
            onNodeWithText("Prepare Next Return").performClick()
            waitFor("Box 1: VAT Due on Sales")
            // The declaration warning has to be on screen before the return can be sent.
            onNodeWithText(HmrcValidation.submitWarningText(false, p.model.isTestMode, true)).assertExists()
            onNodeWithText("Send to HMRC").performClick()
            waitFor("Successful")
        }
        // Waits until the server reports the period as no longer open, then checks that its status
        // is F (fulfilled).
        assertEquals("F", p.await(p.model.vatObligations) { o -> o!!.obligations.any { it.periodKey == open.periodKey && !it.open } }!!
            .obligations.first { it.periodKey == open.periodKey }.status)
    }

    @Test
    fun `a return that HMRC refuses shows HMRC's answer instead of a success`() = ProgramFixture().use { p ->
        p.vatAccount()
        p.prepare()
        runComposeUiTest {
            setContent { VatTabPanel(p.model) }
            scrollTo("Prepare Next Return")
            onNodeWithText("Prepare Next Return").performClick()
            waitFor("Box 1: VAT Due on Sales")
            // Filed from elsewhere while the dialog is open: HMRC refuses a second return for the period.
            runBlocking { p.program.api.submitVatReturn(vrn, p.model.vatReturnSnapshot.value!!).getOrThrow() }
            // HMRC now holds a return for this period, so sending it again draws the
            // DUPLICATE_SUBMISSION refusal that the dialog must show.
            onNodeWithText("Send to HMRC").performClick()
            waitFor("Failed submission")
            assertTrue(shows("DUPLICATE_SUBMISSION"))
        }
    }

    @Test
    fun `View on a fulfilled obligation shows the return that HMRC holds`() = ProgramFixture().use { p ->
        p.vatAccount()
        p.fileOldest()
        runComposeUiTest {
            setContent { VatTabPanel(p.model) }
            scrollTo("View")
            onNodeWithText("View").performClick()
            waitFor("Box 1: VAT Due on Sales")
            // Box 1 (£1000.00) and box 4 (£200.00) in pounds and pence, and box 6 (£5000) in whole
            // pounds, exactly as fileOldest filed them.
            for (text in listOf("£1000.00", "£200.00", "£5000", "HMRC [")) assertTrue(shows(text), text)
            // A return that is already filed can be viewed but not sent again.
            onNodeWithText("Send to HMRC").assertIsNotEnabled()
        }
    }

    @Test
    fun `a spreadsheet that lacks box 1 shows the error instead of the return`() = ProgramFixture().use { p ->
        p.vatAccount()
        // Without BOX1 the remaining names shift one column left, so the workbook has no box 1
        // name at all.
        p.prepare(boxes.drop(1))
        runComposeUiTest {
            setContent { VatTabPanel(p.model) }
            scrollTo("Prepare Next Return")
            onNodeWithText("Prepare Next Return").performClick()
            waitFor("Process VAT Obligation")
        }
        assertEquals("Box 1 VAT due on sales not found", p.await(p.model.sourceError) { it != null }!!.message)
        assertEquals(null, p.model.vatReturnSnapshot.value)
    }

    @Test
    fun `Print hands the return's page image to the print dialog`() = ProgramFixture().use { p ->
        p.vatAccount()
        val open = p.prepare()
        // The obligation is opened through the model rather than the tab. The dialog is then
        // rendered alone so that its print callback can capture the image.
        p.model.setVatObligation(open)
        p.await(p.model.vatReturnSnapshot) { it != null }
        val printed = mutableListOf<BufferedImage>()
        runComposeUiTest {
            setContent {
                val snapshot by p.model.vatReturnSnapshot.collectAsState()
                ProcessVatReturnDialog(p.model.clientSelection.value!!, false, open, p.model.isTestMode, false, null, snapshot,
                    SubmissionState.Pending(p.model.isTestMode), { printed += it }, {}, {})
            }
            onNodeWithText("Print").performClick()
            waitUntil { printed.isNotEmpty() }
        }
        val page = printed.single()
        assertEquals(2118 to 3020, page.width to page.height)
        // The page is drawn: it holds more than its background.
        assertTrue((0 until page.height step 10).any { y -> (0 until page.width step 10).any { x -> page.getRGB(x, y) != page.getRGB(0, 0) } })
    }

    @Test
    fun `Details on a late payment penalty shows its financial detail, and closing it clears it`() = ProgramFixture().use { p ->
        p.vatAccount()
        p.fileOldest()
        runComposeUiTest {
            setContent { VatTabPanel(p.model) }
            scrollTo("Details")
            // Nothing has been paid in this test, so the penalty's amount due is 2% of the £800
            // charge, which is 16.0.
            onNodeWithText("Details").performClick()
            waitFor("Amount Due: 16.0")
            onNodeWithText("OK").performClick()
            // Closing the detail must clear financialDetails in the model, after which the dialog
            // leaves the screen.
            waitUntil(timeoutMillis = 50_000) { p.model.financialDetails.value == null }
            onNodeWithText("Financial Detail").assertDoesNotExist()
        }
    }
}
