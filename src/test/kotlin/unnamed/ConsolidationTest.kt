/*
 * Checks that one workbook sheet is consolidated into the JSON bodies sent for each submission
 * type. The sheet holds a self-employment business and a UK property business, plus a tax
 * liability section. The workbook is written to a temporary directory and loaded into a store.
 * Each consolidator then reads the section for its business from that store, and its output is
 * serialised and compared as exact JSON text. The expectations show which figures are kept and
 * which are dropped, especially where a consolidated expense rules out the itemised ones.
 */
package unnamed

import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.source.DataStruct

/**
 * Runs every consolidator against one store, so all of them read the same section layout.
 */
class ConsolidationTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Sections are title rows followed by label and value rows. For the quarterly updates, the
     * "Cumulative Period Ending" row names the quarter columns, and a null cell means no figure
     * for that quarter.
     */
    private val sheet = listOf(
        listOf("Self Employment"),
        listOf("Type of Business", "self-employment"),
        listOf("Quarterly Updates"),
        listOf("Cumulative Period Ending", "Quarter 1", "Quarter 2"),
        listOf("Turnover", 1000, 2500),
        listOf("Cost of Goods", 100, 300),
        listOf("Consolidated Expenses", null, 400),
        listOf("Cost of Goods Disallowable", 10, 20),
        listOf("Annual Summary"),
        listOf("Trading Income Allowance", 1000),
        listOf("Annual Investment Allowance", 500),
        listOf("Business Source Adjustable Summary"),
        listOf("Turnover", 50),
        listOf("Consolidated Expenses", 30),
        listOf("Cost of Goods Disallowable", 5),
        listOf("Losses and Claims"),
        listOf("Brought Forward Losses", 700),
        listOf("Current Year General Income", 200),
        listOf("UK Property"),
        listOf("Type of Business", "uk-property"),
        listOf("Quarterly Updates"),
        listOf("Cumulative Period Ending", "Quarter 1", "Quarter 2"),
        listOf("Period Amount", 4000, 8000),
        listOf("Consolidated Expenses", 300, 600),
        listOf("Residential Financial Cost", 50, 100),
        listOf("Premises Running Costs", 20, 40),
        listOf("Annual Summary"),
        listOf("Property Income Allowance", 1000),
        listOf("Annual Investment Allowance", 200),
        listOf("Business Source Adjustable Summary"),
        listOf("Total Rents Received", 100),
        listOf("Consolidated Expenses", 10),
        listOf("Repairs And Maintenance", 5),
        listOf("Tax Liability Adjustments"),
        listOf("Amount", 150),
        listOf("Tax Year", "2023-24"),
    )

    /**
     * Compact JSON text, so the checks compare exact key order and values.
     */
    private fun json(struct: DataStruct) = DataStructSerializer.toJson(struct).toString()

    /** An adjustable summary of the named catalog struct for a business id, as the authority returns it. */
    private fun summaryFor(name: String, businessId: String) = DataStructSerializer.deserialize(
        """{"metadata":{"calculationId":"c1"},"inputs":{"businessId":"$businessId"}}""", name)

    @Test
    fun `quarterly, annual, BSAS, losses and tax liability figures consolidate for a self-employment and a UK property business`() = withLoader(dir) { loader, _ ->
        val xlsx = dir.resolve("income.xlsx").toFile()
        writeWorkbook(xlsx, mapOf("MTD_Income" to sheet))
        // The file fails the test if it does not load.
        val store = loader.loadFiles(listOf(FilePair(xlsx.path))).getOrThrow()
        val se = BusinessSummary("self-employment", "XBIS1")
        val ukp = BusinessSummary("uk-property", "XPIS1")

        // Quarter 2's cumulative figures; a consolidated expense replaces the itemised and disallowable ones.
        assertEquals("""{"periodDates":{"periodStartDate":"2024-04-06","periodEndDate":"2024-10-05"},"periodIncome":{"turnover":2500},"periodExpenses":{"consolidatedExpenses":400}}""",
            json(SubmissionConsolidator.consolidateQuarterly(store, se, 2, "2024-04-06", "2024-10-05", true).getOrThrow().getData()))
        // The trading income allowance is kept alone.
        assertEquals("""{"allowances":{"tradingIncomeAllowance":1000}}""",
            json(SubmissionConsolidator.consolidateAnnual(store, se).getOrThrow().data))
        // The business source adjustments keep turnover 50 and consolidated expenses 30; the
        // disallowable 5 is dropped beside the consolidated figure.
        assertEquals("""{"income":{"turnover":50},"expenses":{"consolidatedExpenses":30}}""",
            json(SubmissionConsolidator.consolidateBsas(store, BsasRequest(se)).getOrThrow().getData()))
        // Losses and claims split into carry-sideways claims (200) and brought-forward losses
        // (700).
        assertEquals("""{"claims":{"carrySideways":{"currentYearGeneralIncome":200}},"losses":{"broughtForwardLosses":700}}""",
            json(LossesAndClaimsFactoryHolder.fetchLossesAndClaims(store, se).getOrThrow().dataStruct))

        // Only the expenses HMRC takes beside a consolidated one are kept.
        assertEquals("""{"fromDate":"2024-04-06","toDate":"2024-10-05","ukProperty":{"income":{"periodAmount":8000},"expenses":{"residentialFinancialCost":100,"consolidatedExpenses":600}}}""",
            json(UkpSubmissionConsolidator.consolidateQuarterlyUpdates(store, ukp, 2, "2024-04-06", "2024-10-05", true).getOrThrow().data))
        // Only the property income allowance of 1000 is kept; the annual investment allowance of
        // 200 is not sent.
        assertEquals("""{"ukProperty":{"allowances":{"propertyIncomeAllowance":1000}}}""",
            json(UkpSubmissionConsolidator.consolidateAnnualSummary(store, ukp).getOrThrow().dataStruct))
        // The adjustable summary gives the calculation and business ids; repairs of 5 are dropped
        // beside the consolidated expenses of 10.
        assertEquals("""{"ukProperty":{"income":{"totalRentsReceived":100},"expenses":{"consolidatedExpenses":10}}}""",
            json(UkpSubmissionConsolidator.consolidateBsasData(store, UkpBsasProcessData(FinancialSummary(summaryFor("UKPBSAdjustableSummary", "XPIS1")), ukp)).getOrThrow().data))

        // The tax liability section's amount and tax year become one carry-back decrease.
        assertEquals("""{"carryBackLossesDecrease":{"amount":150,"taxYear":"2023-24"}}""",
            json(TaxLiabilityConsolidation.consolidateTaxLiability(store).getOrThrow().dataStruct))
    }
}
