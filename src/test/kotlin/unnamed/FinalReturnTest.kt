package unnamed

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.FilePair

/** The final return's tailoring and data tabs, through the app model against the stand-in. */
class FinalReturnTest {
    private val nino = "AA123456A"

    /** Signed in, in test mode, with Jane's account (tax year 2024-25, one workbook of [rows]) selected and authorised. */
    private fun ProgramFixture.jane(vararg rows: List<Any?>): ActiveAccount {
        signIn()
        model.setTestMode(true)
        val workbook = dir.resolve("return.xlsx").toFile()
        writeWorkbook(workbook, mapOf("MTD_Return" to listOf(listOf("NI Number", nino)) + rows))
        runBlocking(Dispatchers.Main) {
            model.preferences.saveAccount(AccountSettings("Jane", nino = nino, activeTaxYear = "2024-25", files = listOf(FilePair(workbook.path))))
            model.preferences.selectAccount("Jane")
        }
        await(model.clientSelection) { it != null }
        authorise()
        return model.clientSelection.value!!
    }

    @Test
    fun `uk dividends`() = ProgramFixture().use { p ->
        val account = p.jane(listOf("UK Dividends Income"), listOf("UK Dividends", 1200), listOf("Other UK Dividends", 300))
        val before = p.await(p.model.ukDividends) { it != null }!!
        println("err=${before.dataLoadError} hmrc=${before.hmrcFetchError} match=${before.hmrcMatchesSource} src=${before.sourceDividends.getOrNull()?.dividends}")
        p.model.upsertUkDividend(account.accountId, account.taxYear, before)
        p.await(p.model.actionEvents) { it is SubmissionState.Success || it is SubmissionState.Failure }.let { println(it) }
        val after = p.await(p.model.ukDividends) { it?.hmrcMatchesSource == true }!!
        println("after=${after.hmrcDividends.getOrNull()?.dividends}")
    }
}
