/*
 * Runs the agent's jobs and test mode's end to end through the fixture's ForeignPropertyViewModel.
 * It signs in, creates test accounts, grants authority and drives the invitation steps. Results
 * are checked through the model's flows and its alerts list, or through the Compose screen. All
 * helpers share the fixture's model. Each waits on a flow such as badgeCount or clientSelection
 * and then tests the alerts, so the alerts must be cleared before a step whose message could
 * already be there. An individual is always created before the agent, because the agent must be
 * the selected account when it saves and works on the client.
 */
package unnamed

import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.height
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.SignupDetail
import uk.co.norviria.pcitsabridge.data.TestBusiness

/** The agent's jobs and test mode's, through the app model against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class AgentAndTestSupportTest {
    /**
     * The model hands the account's tokens to the API client on each change of the selection (a new
     * account, the authority granted), and that closes the client that a request in flight uses:
     * the steps wait for that to pass, as a user does.
     */
    private fun settle() = Thread.sleep(500)

    /** Under a loaded machine the stand-ins answer slowly: each wait allows a minute. */
    private val long = 60.seconds

    /** Signed in, in test mode, with a new test account selected, and authorised unless told not to be. */
    private fun ProgramFixture.testAccount(authorised: Boolean = true, create: ForeignPropertyViewModel.() -> Unit): ActiveAccount {
        // Signs in only once per fixture, so a second test account in the same test reuses the
        // session.
        if (model.userSession.value == null) signIn()
        model.setTestMode(true)
        // The new account is told apart from the one already selected by its id. For example, when
        // creating the agent after the individual, the individual's id stays in view until the
        // agent replaces it.
        val before = model.clientSelection.value?.accountId
        model.create()
        val selected = await(model.clientSelection, long) { it != null && it.accountId != before }!!
        if (authorised) {
            // Authority is only asked for once the token hand-off from the selection change has
            // passed. The second settle keeps the caller's next request off the client that the
            // grant's hand-off closes.
            settle()
            authorise()
            // The badge count only wakes the wait; the condition is the exact alert naming the
            // selected account's label.
            await(model.badgeCount, long) { alerts().any { it.message == "HMRC authority granted for ${selected.label}" } }
            settle()
        }
        return selected
    }

    /** A test agent whose client Jane is a test individual (Income Tax and VAT). */
    private fun ProgramFixture.agentWithClient(): ClientSettings {
        // The individual stays unauthorised because only its nino and vrn are needed; the agent,
        // created second and authorised, is left as the selection that saves the client.
        val individual = testAccount(authorised = false) { createTestIndividual(listOf("mtd-income-tax", "mtd-vat")) }
        testAccount { createTestAgent() }
        // The signup details are keyed by service, "MTD-IT" and "MTD-VAT", the same keys the
        // invitation steps pass.
        model.saveClient(
            ClientSettings("Jane", individual.nino, individual.vrn, signupDetailMap = mapOf(
                "MTD-IT" to SignupDetail("personal", "ni", "AB1 2CD", "main"),
                "MTD-VAT" to SignupDetail("business", "vrn", "2020-01-01"),
            ))
        )
        // The saved client is read back from agentClients, since the save only shows there once
        // the model has stored it.
        return jane()
    }

    /**
     * Waits until a client of that name also meets the predicate, then returns the first client of
     * that name from the list.
     */
    private fun ProgramFixture.jane(predicate: (ClientSettings) -> Boolean = { true }): ClientSettings =
        await(model.agentClients, long) { list -> list.orEmpty().any { it.name == "Jane" && predicate(it) } }!!.first { it.name == "Jane" }

    /** The agent's step on Jane as kept; waits for the state that the step ends with, as the agent is told it. */
    private fun ProgramFixture.step(state: String, action: ForeignPropertyViewModel.(ClientSettings) -> Unit): ClientSettings {
        // Clearing first means an alert left from an earlier step with the same text cannot end
        // this wait early.
        model.clearAlerts()
        // The action gets the client as currently kept, so it sees what the previous step left.
        model.action(jane())
        await(model.badgeCount, long) { alerts().any { it.message == "Jane: $state" } }
        // Reads the client again so the caller gets the state the step ended with, not the one
        // passed in.
        return jane()
    }

    private fun ProgramFixture.invited(): ClientSettings {
        agentWithClient()
        // The state message covers both services, so after the first invitation VAT still reads
        // "not invited".
        step("Income Tax invited; VAT not invited") { inviteClient(it, "MTD-IT") }
        return step("Income Tax invited; VAT invited") { inviteClient(it, "MTD-VAT") }
    }

    @Test
    fun `an agent invites a client for Income Tax and VAT, the test client accepts, and the list shows the client's state read from its obligations`() =
        ProgramFixture().use { p ->
            p.invited()
            // One acceptance by the test client authorises both invited services.
            val jane = p.step("Income Tax authorised; VAT authorised") { answerInvitation(it, accept = true) }
            // A self-employment business gives the client Income Tax obligations, which the
            // refresh then reads into niState and vatState.
            runBlocking { p.program.api.saveTestBusiness(jane.nino, TestBusiness("self-employment", commencementDate = "2020-04-06")).getOrThrow() }
            p.model.refreshClients()
            val refreshed = p.jane { it.niState != null && it.vatState != null }
            p.await(p.model.pendingClients, long) { it.isEmpty() }
            // Income Tax must show at least one open obligation (a leading 1–9), while VAT may
            // show any count. For example, "Income Tax authorised, 4 open; VAT authorised, 0 open"
            // matches.
            assertTrue(clientStateText(refreshed).matches(Regex("Income Tax authorised, [1-9]\\d* open.*; VAT authorised, \\d+ open")), clientStateText(refreshed))
        }

    @Test
    fun `the test client rejects the invitations`() = ProgramFixture().use { p ->
        p.invited()
        val rejected = p.step("Income Tax not invited; VAT not invited") { answerInvitation(it, accept = false) }
        // A rejection leaves no service with authority or client info.
        assertTrue(rejected.signupDetailMap.values.none { it.hasAuthority || it.mtdClientInfo.isNotBlank() })
    }

    @Test
    fun `the agent cancels an invitation, which the client can then no longer accept`() = ProgramFixture().use { p ->
        p.agentWithClient()
        p.step("Income Tax invited; VAT not invited") { inviteClient(it, "MTD-IT") }
        p.step("Income Tax not invited; VAT not invited") { cancelInvitation(it, "MTD-IT") }
        // Called directly rather than through step, because the expected alert is a failure, not a
        // state.
        p.model.answerInvitation(p.jane(), accept = true)
        p.await(p.model.badgeCount, long) { p.alerts().any { it.message.startsWith("Failed to accept the invitation for 'Jane'") } }
        // The failed acceptance leaves both services as they were after the cancellation.
        assertEquals("Income Tax not invited; VAT not invited", clientStateText(p.jane()))
    }

    @Test
    fun `the agent deauthorises a client`() = ProgramFixture().use { p ->
        p.invited()
        p.step("Income Tax authorised; VAT authorised") { answerInvitation(it, accept = true) }
        // Only Income Tax is deauthorised; the message shows VAT still authorised.
        val deauthorised = p.step("Income Tax not invited; VAT authorised") { deauthoriseClient(it, "MTD-IT") }
        assertTrue(!deauthorised.findMtdItSignup()!!.hasAuthority)
    }

    @Test
    fun `a client added in the Agent tab is invited, accepts, is worked on in the current tax year, and Logout Agent Client returns to the agent`() =
        ProgramFixture().use { p ->
            val individual = p.testAccount(authorised = false) { createTestIndividual(listOf("mtd-income-tax")) }
            p.testAccount { createTestAgent() }
            // The trading name and CASH accounting type are the texts the UI steps later wait for
            // on the business tab.
            runBlocking { p.program.api.saveTestBusiness(individual.nino, TestBusiness("self-employment", "Jane's Shop", accountingType = "CASH", commencementDate = "2020-04-06")).getOrThrow() }
            runComposeUiTest(testTimeout = 5.minutes) {
                setContent { AppScreen(p.model) }
                // Matches on a substring, so a label with more text after it also counts.
                fun waitFor(text: String) = waitUntil(timeoutMillis = 60_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
                // The alerts' dialog stands over the screen: the buttons are pressed through it.
                fun click(text: String) = onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
                click("Agent")
                waitFor("Add Client")
                click("Add Client")
                onNodeWithText("Client Name").performTextInput("Jane")
                onNodeWithText("NI Number").performTextInput(individual.nino)
                onNodeWithText("Postcode").performTextInput("AB1 2CD")
                click("Save")
                waitFor("Manage")
                click("Manage")
                click("Agent Invites Client")
                // Progress is read from the model's alerts rather than the screen.
                waitUntil(timeoutMillis = 60_000) { p.alerts().any { it.message.startsWith("Jane: Income Tax invited") } }
                click("Test Mode Client Accepts Invite")
                waitUntil(timeoutMillis = 60_000) { p.alerts().any { it.message.startsWith("Jane: Income Tax authorised") } }
                click("Close")
                click("Work on Client")
                // Working on the client selects it for the current tax year.
                assertEquals(DateFormatter.currentTaxYear(), p.await(p.model.clientSelection, long) { it?.client != null }!!.taxYear)
                // The business tab's reads carry the tax year: the accounting type is read for it.
                waitFor("Jane's Shop")
                click("Jane's Shop")
                waitFor("Accounting type: CASH")
                click("Home")
                waitFor("Logout Agent Client")
                click("Logout Agent Client")
            }
            // After logging out of the client, the selection returns to the agent, with no client
            // and an empty nino.
            val agent = p.await(p.model.clientSelection, long) { it?.client == null }!!
            assertTrue(agent.isAgent && agent.nino.isEmpty())
        }

    @Test
    fun `test mode creates a test individual with its services`() = ProgramFixture().use { p ->
        val account = p.testAccount { createTestIndividual(listOf("mtd-income-tax", "mtd-vat")) }
        assertTrue(account.nino.isNotBlank() && account.vrn.isNotBlank() && !account.isAgent)
        // The creation alert reports a user ID equal to the new account's id.
        assertTrue(p.alerts().any { it.message.startsWith("Test individual created: user ID ${account.accountId}, password ") })
        // Created test accounts are written under the settings folder's test directory.
        assertTrue(p.dir.resolve("test/TestAccounts").toFile().exists())
    }

    @Test
    fun `test mode creates a test agent`() = ProgramFixture().use { p ->
        val account = p.testAccount { createTestAgent() }
        assertTrue(account.isAgent && account.agentRef!!.startsWith("XARN"))
        // A selected agent gets exactly these tabs, in this order.
        assertEquals(listOf("Home", "Agent", "Test Settings"), p.await(p.model.tabNames, long) { "Agent" in it })
    }

    @Test
    fun `the test business form creates a business for the test user`() = ProgramFixture().use { p ->
        p.testAccount { createTestIndividual(listOf("mtd-income-tax")) }
        p.model.createTestBusiness(BusinessDetailsForm(TestBusiness("uk-property", tradingName = "Flat 1")))
        // The form creates one business, and the business summaries then hold it alone.
        assertEquals("uk-property", p.await(p.model.businessDataState, long) { it?.summaries?.isNotEmpty() == true }!!.summaries!!.single().typeOfBusiness)
    }

    @Test
    fun `the test user's ITSA status is updated and read back for the status dialog`() = ProgramFixture().use { p ->
        val account = p.testAccount { createTestIndividual(listOf("mtd-income-tax")) }
        val detail = IndividualItsaStatus.StatusDetail("2025-04-07T10:00:00.000Z", "MTD Voluntary", "Sign up - return available", 12000.0)
        // Saving the status makes the session manager read it back into itsaStatusResult, which
        // the next line waits for.
        p.model.getItsaRepository().saveItsaStatus(account.nino, account.taxYear(), IndividualItsaStatus(listOf(IndividualItsaStatus.ItsaStatusElement("", listOf(detail)))))
        val status = p.await(p.model.sessionManager.itsaStatusResult, long) { it != null }!!.getOrThrow()
        // The status read back carries the tax year it was saved for, with the same detail.
        assertEquals(account.taxYear(), status.statusList.single().getDataValue("taxYear"))
        assertEquals(listOf(detail), status.statusList.single().detailList)
    }

    @Test
    fun `the fraud-prevention header check, from the settings that About opens, shows the authority's feedback on the headers sent`() = ProgramFixture().use { p ->
        p.testAccount { createTestIndividual(listOf("mtd-income-tax")) }
        // Cleared on the main dispatcher so that, later, only the header check's alert can match.
        runBlocking(Dispatchers.Main) { p.model.clearAlerts() }
        runComposeUiTest {
            setContent { AppScreen(p.model) }
            onNodeWithText("\u2630").performClick()
            onNodeWithText("About").performClick()
            onNodeWithText("Settings").performClick()
            // Shown whole in the dialog, not clipped to its top edge.
            val check = onNodeWithText("Check Fraud Prevention Headers").assertIsDisplayed()
            // A height of at least Material's minimum button height shows the button is not
            // clipped by the dialog.
            assertTrue(check.getBoundsInRoot().height >= ButtonDefaults.MinHeight)
            check.performClick()
        }
        p.await(p.model.badgeCount, long) { p.alerts().any { it.message.startsWith("Fraud prevention header") } }
        val message = p.alerts().first { it.message.startsWith("Fraud prevention header") }.message
        // The result names the API checked and either VALID_HEADERS or INVALID_HEADERS, followed
        // by any number of feedback lines.
        assertTrue(message.matches(Regex("Fraud prevention headers \\(business-details-api\\): (VALID|INVALID)_HEADERS(\\n.+)*")), message)
    }
}
