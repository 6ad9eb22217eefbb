/*
 * Drives the final return's tailoring and data tabs through the app model, with some screens
 * composed off-screen. A helper signs in, turns on test mode, saves and selects an account whose
 * one workbook it writes, waits for the workbook to be read, then authorises the account. Each
 * data tab's model is a StateFlow. A test writes the spreadsheet, waits for the model, sends its
 * update through the app model and waits until the model reads as matching the authority's
 * records. rewrite writes the same file again and emits filesRefresh so the model rereads it. The
 * last test checks the message every data tab shows in live mode.
 */
package unnamed

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.TestBusiness

/** The final return's tailoring and data tabs, through the app model (and the screens, off-screen) against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class FinalReturnTest {
    private val nino = "AA123456A"
    /**
     * One open obligation whose period matches the account's active tax year, handed to the tabs
     * composed directly.
     */
    private val obligation = FinalDeclarationObligations.Obligation("2024-04-06", "2025-04-05", "2026-01-31", "open")

    /**
     * Every workbook opens with the NI Number row on the MTD_Return sheet, followed by the given
     * rows. Each call overwrites the same file.
     */
    private fun ProgramFixture.workbook(vararg rows: List<Any?>) =
        writeWorkbook(dir.resolve("return.xlsx").toFile(), mapOf("MTD_Return" to listOf(listOf("NI Number", nino)) + rows))

    /** Signed in, in test mode, with Jane's account (tax year 2024-25, one workbook of [rows]) selected and authorised. */
    private fun ProgramFixture.jane(vararg rows: List<Any?>): ActiveAccount {
        signIn()
        workbook(*rows)
        // On the UI thread, as the program drives the account manager.
        runBlocking(Dispatchers.Main) { model.setTestMode(true) }
        // Each preference change is awaited in its flow before the next step relies on it.
        await(model.preferences.appSettings) { it.isTestMode }
        runBlocking(Dispatchers.Main) {
            model.preferences.saveAccount(AccountSettings("Jane", nino = nino, activeTaxYear = "2024-25", files = listOf(FilePair(dir.resolve("return.xlsx").toString()))))
        }
        await(model.preferences.accounts) { list -> list.any { it.name == "Jane" } }
        runBlocking(Dispatchers.Main) { model.preferences.selectAccount("Jane") }
        await(model.clientSelection) { it != null }
        // The store counts as read once the data of any one tax category loads successfully.
        await(model.businessDataStore) { store -> store != null && TaxCategory.entries.any { store.getDataByType(it).isSuccess } }
        // Authorising comes last, after the account is selected and its workbook read.
        authorise()
        return model.clientSelection.value!!
    }

    /** Writes the workbook anew and waits until the tab's model reads it ([read]). */
    private fun <M> ProgramFixture.rewrite(flow: StateFlow<M?>, vararg rows: List<Any?>, read: (M) -> Boolean): M {
        workbook(*rows)
        // The file keeps the same path, so filesRefresh is emitted to make the model read it
        // again.
        model.filesRefresh.tryEmit(Unit)
        // read tells the new model from the old one, which is still non-null at this point.
        return await(flow) { it != null && read(it) }!!
    }

    @Test
    fun `the Income Tax tab's Prepare opens the chosen tax year's final return, whose ticked pension sections show the authority's figures before the spreadsheet's and send them for that year`() = ProgramFixture().use { p ->
        p.jane(listOf("Pension Charges"), listOf("Transfer Charge", 50), listOf("Pension Reliefs"), listOf("Regular Pension Contributions", 1000))
        // A self-employment, for which the authority lists the final declarations from four years back; sent again where the client's new tokens cut it off.
        p.model.sessionManager.useTokensOf(p.model.clientSelection.value!!.account)
        // Tries up to five times, waiting 200 ms times the attempt number after each failure.
        // firstNotNullOf throws if all five attempts fail.
        runBlocking { (1..5).firstNotNullOf { p.program.api.saveTestBusiness(nino, TestBusiness("self-employment", "Jane's Shop", commencementDate = "2020-01-01")).getOrNull() ?: null.also { _ -> delay(200L * it) } } }
        // Last tax year, the year whose final declaration obligation the wait below expects to be
        // listed.
        val year = DateFormatter.taxYearOf(LocalDate.now().minusYears(1).toString())
        runBlocking(Dispatchers.Main) { p.model.setTaxYear(year) } // Home's tax year menu
        p.model.refresh()
        // Waits until the refresh lists at least one final obligation.
        p.await(p.model.niReturnsState) { it?.finalObligations?.obligations.orEmpty().isNotEmpty() }
        p.model.setActiveTab("Income Tax")
        val (start, end) = DateFormatter.createLocalDateTax(year)
        // Each section runs in its own UI test, which opens Prepare again; index picks the
        // section's tick box.
        listOf("Pension Charges" to "50.0", "Pension Reliefs" to "1000.0").forEachIndexed { index, (section, figure) -> runDesktopComposeUiTest(1600, 1200) {
            setContent { AppScreen(p.model) }
            waitUntil(timeoutMillis = 50_000) { onAllNodesWithText("Prepare").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(year).assertExists()
            onNodeWithText("Prepare").performSemanticsAction(SemanticsActions.OnClick)
            onNodeWithText(DateFormatter.formatPeriod("$start", "$end")).assertExists()
            // Ticks the toggle at position 8 plus index, taken as this section's. Ticking enables
            // the section's entry, which the next wait checks.
            onAllNodes(isToggleable())[8 + index].performScrollTo().performClick()
            waitUntil(timeoutMillis = 5000) { onAllNodes(hasText(section) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(section).performScrollTo().performClick()
            waitUntil(timeoutMillis = 10000) { onAllNodes(hasText("Update HMRC Records")).fetchSemanticsNodes().isNotEmpty() }
            // The authority's figures, none yet, before the spreadsheet's.
            onNodeWithText("absent").assertExists()
            // The spreadsheet's figure is shown as a double after an arrow, so 50 appears as "->
            // 50.0".
            onNodeWithText("-> $figure", substring = true).assertExists()
            onNodeWithText("Update HMRC Records").performClick()
            // The held path takes the section's second word in lower case, so Pension Charges
            // gives a path under individuals/charges/pensions.
            waitUntil(timeoutMillis = 10000) { p.mtd.held("individuals/${section.substringAfter(' ').lowercase()}/pensions/$nino/$year") != null }
        } }
    }

    @Test
    fun `a data tab shows the spreadsheet's figures beside the authority's, sends the differences and then offers Refresh`() = ProgramFixture().use { p ->
        val account = p.jane(listOf("UK Dividends Income"), listOf("UK Dividends", 1200), listOf("Other UK Dividends", 300))
        runComposeUiTest {
            setContent {
                // Composes the tab around the flow's current model, with an update that sends that
                // model.
                val model by p.model.ukDividends.collectAsState()
                UKDividendsTab(account, obligation, model) { p.model.upsertUkDividend(account.accountId, account.taxYear, model) }
            }
            // Waits for the model to load and report a difference between the two sources.
            waitUntil(timeoutMillis = 10000) { onAllNodes(hasText("HMRC records need updating", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("1200", substring = true).assertExists()
            onNodeWithText("Update HMRC Records").performClick()
            // After sending, Refresh replaces the update button and the text reports a match.
            waitUntil(timeoutMillis = 10000) { onAllNodes(hasText("Refresh")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("HMRC records match my source data", substring = true).assertExists()
        }
        // The authority now holds the 1200 as ukDividends.
        assertEquals(1200.0, p.model.ukDividends.value!!.hmrcDividends.getOrThrow().struct.getDoubleOrNull("ukDividends"))
    }

    /** One data tab: its model, whether the model reads as matching, and its update. */
    private class DataTab<M>(val flow: StateFlow<M?>, val matching: (M) -> Boolean, val update: (ActiveAccount, M) -> Unit)

    @Test
    fun `each data tab sends the spreadsheet's section and then reads as matching the authority's records`() = ProgramFixture().use { p ->
        val account = p.jane(
            listOf("Foreign Dividends Income"), listOf("Country Code", "FRA"), listOf("Amount Before Tax", 100), listOf("Taxable Amount", 90),
            listOf("Foreign Pension Income"), listOf("Country Code", "DEU"), listOf("Amount Before Tax", 500), listOf("Taxable Amount", 500),
            listOf("Foreign Income"), listOf("Customer Reference", "FI-1"), listOf("Earnings Not Taxable UK", 200),
            listOf("Pension Charges"), listOf("Transfer Charge", 50), listOf("Transfer Charge Tax Paid", 5),
            listOf("Pension Reliefs"), listOf("Regular Pension Contributions", 1000),
            listOf("Charitable Giving"), listOf("One Off Amount", 100), listOf("Land And Buildings", 50),
            listOf("High Income Child Benefit"), listOf("Amount Of Child Benefit Received", 1500), listOf("Number Of Children", 2),
            listOf("Winter Fuel Payment Charges"), listOf("Winter Fuel Payment", 200),
        )
        val m = p.model
        val tabs = listOf(
            DataTab(m.foreignDividends, { it.matchesSubmission }) { a, it -> m.upsertForeignDividend(a.accountId, a.taxYear, it) },
            DataTab(m.foreignPensions, { it.isMatched() }) { a, it -> m.syncForeignPensions(a.accountId, a.taxYear, it) },
            DataTab(m.foreignIncomes, { it.isMatched() }) { a, it -> m.syncForeignIncomes(a.accountId, a.taxYear, it) },
            DataTab(m.pensionCharges, { it.isMatching() }) { a, it -> m.syncPensionCharges(a.accountId, a.taxYear, it) },
            DataTab(m.pensionReliefs, { it.matchesHmrc }) { a, it -> m.syncPensionReliefs(a.accountId, a.taxYear, it) },
            DataTab(m.charitableGiving, { it.isDataMatch }) { a, it -> m.syncCharitableGiving(a.accountId, a.taxYear, it) },
            DataTab(m.highIncomeChildBenefit, { it.isConsistent() }) { a, it -> m.syncHighIncomeChildBenefit(a.accountId, a.taxYear, it) },
            DataTab(m.winterFuel, { it.isMatching() }) { a, it -> m.applyWinterFuelComparison(a.accountId, a.taxYear, it) },
        )
        /**
         * The tabs are checked one after another, and each send is awaited before the next tab
         * begins.
         */
        for (tab in tabs) check(p, account, tab)
    }

    private fun <M> check(p: ProgramFixture, account: ActiveAccount, tab: DataTab<M>) {
        // The first non-null model, read before anything is sent, must differ from the
        // authority's. Otherwise the assertion fails and prints the model.
        val before = p.await(tab.flow) { it != null }!!
        assertFalse(tab.matching(before), "$before")
        tab.update(account, before)
        // The wait ends when the updated model reads as matching.
        p.await(tab.flow) { it != null && tab.matching(it) }
    }

    @Test
    fun `savings accounts are added, then one renamed by its id, beside the other savings`() = ProgramFixture().use { p ->
        val header = arrayOf(listOf("Savings Income"), listOf("Gross Amount", 100), listOf("Country Code", "DEU"), listOf("Amount Before Tax", 40), listOf("Taxable Amount", 40))
        val account = p.jane(*header, listOf("Account Name", "Bank A"), listOf("Untaxed UK Interest", 10), listOf("Account Name", "Bank B"), listOf("Taxed UK Interest", 5))
        val added = p.await(p.model.savingsIncome) { it != null }!!
        val details = p.await(p.model.savingsDetails) { it != null }!!
        // Both accounts show under the Add change, in spreadsheet order.
        assertEquals(listOf("Bank A", "Bank B"), added.accountChanges["Add"]!!.map { it.first!!.accountName })
        assertFalse(details.upToDate)
        // Applies the additions; savingsDetails must then report up to date as well.
        p.model.applyUkInterestChanges(account.accountId, account.taxYear, added, details)
        val held = p.await(p.model.savingsIncome) { it?.accountChanges?.isEmpty() == true }!!
        p.await(p.model.savingsDetails) { it?.upToDate == true }
        // The id the authority gave the first account, taken from the second element of its
        // matched pair.
        val bankA = held.matchedAccounts.first { it.first.accountName == "Bank A" }.second

        // The first account is given its id and a new name. The second's empty id leaves it as
        // before, so a Rename is the one change expected.
        val renamed = p.rewrite(p.model.savingsIncome, *header, listOf("Savings Account Id", bankA.savingsAccountId), listOf("Account Name", "Bank A Saver"),
            listOf("Untaxed UK Interest", 10), listOf("Savings Account Id", ""), listOf("Account Name", "Bank B"), listOf("Taxed UK Interest", 5)) { it.accountChanges.containsKey("Rename") }
        assertEquals(setOf("Rename"), renamed.accountChanges.keys)
        p.model.applyUkInterestChanges(account.accountId, account.taxYear, renamed, p.model.savingsDetails.value)
        val after = p.await(p.model.savingsIncome) { it?.accountChanges?.isEmpty() == true }!!
        // Sorting keeps the check independent of the order in which the authority lists accounts.
        assertEquals(listOf("Bank A Saver", "Bank B"), after.owner.accounts.map { it.accountName }.sorted())
        // The renamed account keeps the same id, so it was renamed rather than replaced.
        assertEquals(bankA.savingsAccountId, after.owner.accounts.first { it.accountName == "Bank A Saver" }.savingsAccountId)
    }

    @Test
    fun `state benefits are added, amended, ignored and unignored`() = ProgramFixture().use { p ->
        val pension = arrayOf(listOf("State Benefit Type", "State Pension"), listOf("Start Date", "2024-04-06"))
        // The pension is given by its label and the allowance by its code. The assertions later
        // find both by code, as statePension and jobSeekersAllowance.
        val allowance = arrayOf(listOf("State Benefit Type", "jobSeekersAllowance"), listOf("Start Date", "2024-05-01"), listOf("End Date", "2024-06-30"), listOf("Amount", 500))
        val account = p.jane(listOf("State Benefit Amendments"), *pension, listOf("Amount", 9000), *allowance)
        val flow = p.model.stateBenefits
        // Sends the model's commands and waits until the model matches the source.
        fun apply(model: uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel) {
            p.model.applyBenefitChanges(account.accountId, account.taxYear, model)
            p.await(flow) { it?.matchesSource == true }
        }
        // Both benefits start as Add commands.
        apply(p.await(flow) { it != null }!!.also { assertEquals(2, it.commandsByAction["Add"]!!.size) })

        // An amount of 9500 and Ignore set to true give one Update and one Ignore, with any
        // remaining entries Unaltered.
        apply(p.rewrite(flow, listOf("State Benefit Amendments"), *pension, listOf("Amount", 9500), *allowance, listOf("Ignore", "true")) { it.commandsByAction.containsKey("Ignore") }
            .also { assertEquals(setOf("Update", "Ignore"), it.commandsByAction.keys - "Unaltered") })
        // After sending, every benefit is Unaltered, with the authority's version second in each
        // pair.
        val amended = p.model.stateBenefits.value!!.commandsByAction["Unaltered"]!!.map { it.second!! }
        assertEquals(9500.0, amended.first { it.benefitType == "statePension" }.amount)
        assertTrue(amended.first { it.benefitType == "jobSeekersAllowance" }.dateIgnored != null)

        // Ignore set to false on the ignored benefit gives Unignore; once sent, its ignored date
        // is cleared.
        apply(p.rewrite(flow, listOf("State Benefit Amendments"), *pension, listOf("Amount", 9500), *allowance, listOf("Ignore", "false")) { it.commandsByAction.containsKey("Unignore") })
        assertNull(p.model.stateBenefits.value!!.commandsByAction["Unaltered"]!!.first { it.second!!.benefitType == "jobSeekersAllowance" }.second!!.dateIgnored)
    }

    @Test
    fun `employments are added with their pay, amended, ignored and unignored`() = ProgramFixture().use { p ->
        val acme = arrayOf(listOf("Employment Income"), listOf("Employer Ref", "123/AB456"), listOf("Employer Name", "Acme Ltd"), listOf("Start Date", "2024-04-06"),
            listOf("Payroll Id", "P1"), listOf("Taxable Pay To Date", 30000), listOf("Total Tax To Date", 5000))
        val account = p.jane(*acme)
        val flow = p.model.employments
        fun apply(model: uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentsDataModel) {
            p.model.processEmploymentChanges(account.accountId, account.taxYear, model)
            p.await(flow) { it?.hasDataMatch() == true }
        }
        // The employment starts as a single Add.
        apply(p.await(flow) { it?.getEmploymentsMap()?.containsKey("Add") == true }!!.also { assertEquals(listOf("Add"), it.getEmploymentsMap().keys.toList()) })
        val held = p.model.employments.value!!.getEmploymentsMap()["Unaltered"]!!.single().second!!
        // The held text is compared up to any decimal point, so both 30000 and 30000.0 pass.
        assertEquals("30000", held.financialDetail!!.dataStruct.getDataStructOrNull("pay")!!.getStringValue("taxablePayToDate").substringBefore('.'))

        // Student loan benefits that only the spreadsheet holds are not shown as undeclared.
        val benefits = p.rewrite(flow, *acme, listOf("Payrolled Benefits", 100)) { it.getEmploymentsMap().containsKey("UpdateStudentLoanBiK") }
        // The tab is composed with the model holding the UpdateStudentLoanBiK change and an update
        // that does nothing.
        runComposeUiTest {
            setContent { EmploymentsTab(account, obligation, benefits) {} }
            onNodeWithText("Update HMRC Records").assertExists()
            onNodeWithText("No Student Load Benefits in Kind have been declared").assertDoesNotExist()
        }
        // Returns the workbook to the plain employment and waits until the benefits change is gone
        // before the next step.
        p.rewrite(flow, *acme) { !it.getEmploymentsMap().containsKey("UpdateStudentLoanBiK") }

        // A cessation date and Ignore set to true give an Update and an Ignore.
        apply(p.rewrite(flow, *acme, listOf("Cessation Date", "2025-03-31"), listOf("Ignore", "true")) { it.getEmploymentsMap().containsKey("Ignore") }
            .also { assertEquals(setOf("Update", "Ignore"), it.getEmploymentsMap().keys) })
        val amended = p.model.employments.value!!.getEmploymentsMap()["Unaltered"]!!.single().second!!
        assertEquals("2025-03-31", amended.cessationDate)
        assertTrue(amended.dateIgnored != null)

        // Ignore set to false gives Unignore; once sent, the ignored date is cleared.
        apply(p.rewrite(flow, *acme, listOf("Cessation Date", "2025-03-31"), listOf("Ignore", "false")) { it.getEmploymentsMap().containsKey("Unignore") })
        assertNull(p.model.employments.value!!.getEmploymentsMap()["Unaltered"]!!.single().second!!.dateIgnored)
    }

    @Test
    fun `in live mode the data tabs show that they wait for the authority's live access`() = ProgramFixture().use { p ->
        p.signIn()
        // Signing in without turning on test mode leaves the account manager in live mode.
        assertTrue(AccountManager.isLiveMode())
        // An authorised account built in place, and every tab below is given null for its models.
        val account = ActiveAccount(AccountSettings("Jane", nino = nino, activeTaxYear = "2024-25"), null, isAuthorised = true)
        val tabs = listOf<@androidx.compose.runtime.Composable () -> Unit>(
            { UKInterestTab(account, obligation, null, null) {} }, { UKDividendsTab(account, obligation, null) {} },
            { ForeignDividendsTab(account, obligation, null) {} }, { renderStateBenefits(account, obligation, null) {} },
            { EmploymentsTab(account, obligation, null) {} }, { ForeignPensionsTab(account, obligation, null) {} },
            { showForeignIncomesTab(account, obligation, null) {} }, { PensionChargesTab(account, obligation, null) {} },
            { PensionReliefsTab(account, obligation, null) {} }, { CharitableGivingTab(account, obligation, null) {} },
            { HighIncomeChildBenefitTab(account, obligation, null) {} }, { WinterFuelPaymentTab(account, obligation, null) {} },
        )
        runComposeUiTest {
            // shown is Compose state, so setting it recomposes the content with the next tab, and
            // waitForIdle lets that finish before the check.
            var shown by mutableIntStateOf(0)
            setContent { tabs[shown]() }
            for (index in tabs.indices) {
                shown = index
                waitForIdle()
                onNodeWithText("Waiting for HMRC to grant Live access to", substring = true).assertExists()
            }
        }
    }
}
