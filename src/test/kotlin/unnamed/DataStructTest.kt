/*
 * Checks the source data structs against the authority's JSON and against spreadsheet cells. A
 * catalog struct is read from JSON through DataStructFactory and compared with the same struct
 * filled through FieldMapper. The source struct is then written back with DataStructSerializer.
 * Further tests show how values are refused, converted or kept by their field's type, pattern and
 * required rules. They also show that a field placed after a list in its struct is still set from
 * text.
 */
package unnamed

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import uk.co.norviria.pcitsabridge.data.DataType

class DataStructTest {
    /**
     * Every test cell shares one sheet reference and file path, so cells differ by their text
     * alone. That text goes through NumericCell's own parsing.
     */
    private fun cell(text: String) = NumericCell(text, "MTD!B2", "/data/in.xlsx")
    /**
     * Builds rows in the shape FieldMapper takes: each key pairs with a two-cell row, the key's
     * cell first and the value's second. For example, "countryCode" to "FRA" gives countryCode to
     * [cell(countryCode), cell(FRA)].
     */
    private fun rows(vararg pairs: Pair<String, String>) = pairs.map { (k, v) -> k to listOf(cell(k), cell(v)) }

    @Test
    fun `the authority's JSON, read with its catalog struct, matches the same figures from source rows`() {
        val json = """{"submittedOn":"2025-01-02T10:00:00Z","foreignDividend":[{"countryCode":"FRA","amountBeforeTax":100.5,"foreignTaxCreditRelief":true}]}"""
        // The JSON is read against the ForeignDividendsIncome catalog entry and wrapped with the
        // sheet name "!HMRC" and a URL. Values taken from it report that sheet name, and the
        // struct keeps the raw text.
        val hmrc = DataStructFactory.create(DataStructSerializer.deserialize(json, "ForeignDividendsIncome"), "!HMRC", "https://host/x", json)
        val first = hmrc.getListDataStruct("foreignDividend").single()
        assertIs<DoubleValue>(first.getDataValue("amountBeforeTax"))
        assertEquals(true, first.getBooleanOrNull("foreignTaxCreditRelief"))
        assertEquals("!HMRC", first.getDataValue("countryCode")!!.sheetName)
        assertEquals(json, hmrc.rawJson)

        val source = DataStructCatalog.create("ForeignDividendsIncome")
        val mapper = FieldMapper(source)
        // The source row gives the amount as "100.50" and the JSON gives 100.5, yet the two still
        // match below, so amounts are compared as numbers, not as text.
        rows("countryCode" to "FRA", "amountBeforeTax" to "100.50", "foreignTaxCreditRelief" to "true").forEach { (k, v) -> mapper.map(k, v) }
        // submittedOn is held by the authority's struct but not by the source one. The match
        // therefore holds when that field is excluded and fails when it is compared.
        assertTrue(source.isDataMatch(hmrc, listOf("submittedOn")))
        assertFalse(source.isDataMatch(hmrc))
        // Serialising the source struct leaves out the unset submittedOn and writes the amount
        // 100.50 as 100.5.
        assertEquals("""{"foreignDividend":[{"countryCode":"FRA","amountBeforeTax":100.5,"foreignTaxCreditRelief":true}]}""",
            DataStructSerializer.toJson(source).toString())

        // Mapping the same field again starts a second list entry instead of overwriting the
        // first. The source now holds two dividends against the authority's one and no longer
        // matches.
        mapper.map("amountBeforeTax", listOf(cell("x"), cell("101")))
        assertEquals(2, source.getListDataStruct("foreignDividend").size)
        assertFalse(source.isDataMatch(hmrc, listOf("submittedOn")))
    }

    @Test
    fun `values are refused or checked by their field's type, pattern and required rules`() {
        val dividends = DataStructCatalog.create("ForeignDividendsIncome")
        // "France" breaks the field's three-capital-letter pattern, so the mapper returns a
        // Failure whose message names the pattern.
        val refused = FieldMapper(dividends).map("countryCode", listOf(cell("k"), NumericCell("France", "MTD!B3", "/in.xlsx")))
        assertTrue((refused as LookupResult.Failure).error.message!!.contains("Does not match pattern [A-Z]{3}"))
        // A row with its label cell alone gives NoValue rather than a failure.
        assertEquals(LookupResult.NoValue, FieldMapper(dividends).map("countryCode", listOf(cell("k"))))

        val period = SelfEmploymentPeriod()
        // The currency sign and thousands separator are stripped when the text is read as a
        // number, giving 1234.5.
        period.addDataValue("turnover", cell("£1,234.50"))
        assertEquals(1234.5, period.getDataValue("turnover")!!.asDouble())
        // A second value for a field that is already set is refused with AlreadySet, and the first
        // value stays.
        assertEquals(LookupResult.AlreadySet, period.getData().tryAddStringValue("turnover", "5", "MTD!C2", "/in.xlsx"))
        // With turnover as the only field set, validate returns the missing start date as its
        // message.
        assertEquals("Period Start Date is required", period.validate())
        // A numeric cell given to a date field is stored with the DATE type and read back as the
        // ISO date asserted below.
        period.addDataValue("periodStartDate", DoubleValue(45388.0, "MTD!B4", "/in.xlsx"))
        assertEquals(DataType.DATE, period.periodDates.dataStruct.getDataValue("periodStartDate")!!.dataType)
        assertEquals("2024-04-06", period.periodStartDate)
        assertTrue(period.validate()!!.contains("Period End Date is required"))
        // No expense has been mapped, so the expenses struct stays null.
        assertNull(period.periodExpenses)
    }

    @Test
    fun `a field after a list in its struct is set from text, and a long whole number stays whole in a text field`() {
        val charges = DataStructCatalog.create("PensionCharges")
        // transferCharge sits after a list in PensionCharges. Setting it from text reports
        // Skipped, yet the value still lands in pensionSchemeOverseasTransfers, as the next
        // assertion shows.
        assertEquals(LookupResult.Skipped, charges.tryAddStringValue("transferCharge", "50", "MTD!B2", "/in.xlsx"))
        assertEquals(50.0, charges.getDataStructOrNull("pensionSchemeOverseasTransfers")!!.getDoubleOrNull("transferCharge"))

        val income = DataStructCatalog.create("ForeignIncome")
        // An eleven-digit whole number given to a text field is written without a decimal point or
        // exponent, so 12345678901.0 becomes "12345678901".
        FieldMapper(income).map("customerReference", listOf(cell("k"), DoubleValue(12345678901.0, "MTD!B3", "/in.xlsx")))
        assertEquals("12345678901", income.getDataStructOrNull("foreignEarnings")!!.getStringOrNull("customerReference"))
    }
}
