/*
 * Checks how VatFileLoader reads workbook sheets and csv rows into a BusinessDataStore, and how it
 * handles encrypted workbooks through AccountManager's file list. Files are written into a JUnit
 * temporary directory, loaded with loadFiles, and read back by category, business and property.
 */
package unnamed

import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FilePair

class VatFileLoaderTest {
    @TempDir
    lateinit var dir: Path

    private fun loader(block: suspend (VatFileLoader, AccountManager) -> Unit) = withLoader(dir, block)

    /**
     * Maps each row key to its values, dropping the row's first cell and turning each cell into a
     * string or null; getOrThrow fails the test on an error result.
     */
    private fun rows(store: BusinessDataStore, summary: BusinessSummary, category: TaxCategory, property: String = "") =
        store.loadBusinessData(summary, category, property).getOrThrow().associate { (k, v) -> k to v.drop(1).map { it?.toString() } }

    @Test
    fun `MTD sheets and csv rows are read into business sources by category and property, a category's later rows joining its first, until an NI number that does not match`() = loader { loader, _ ->
        val xlsx = dir.resolve("income.xlsx").toFile()
        // The Notes sheet's turnover of 99 must not reach the store. The second Quarterly Updates
        // block joins the first one's figures, and the NI number with spaces matches the csv's
        // unspaced one. The later, different NI number stops reading, so the shop after it is
        // never loaded.
        writeWorkbook(xlsx, mapOf(
            "Notes" to listOf(listOf("turnover", 99)),
            "MTD_Income" to listOf(
                listOf("NI Number", "AB 12 34 56 C"),
                listOf("Self Employment"),
                listOf("Trading Name", "Corner Shop"),
                listOf("Type of Business", "self-employment"),
                listOf("Quarterly Updates"),
                listOf("Cumulative Period Ending", "Quarter 1", "Quarter 2"),
                listOf("Turnover", 1000, 2500),
                listOf("Annual Summary"),
                listOf("Trading Income Allowance", 100),
                listOf("Quarterly Updates"),
                listOf("Other", 40, 60),
                listOf("Foreign Property"),
                listOf("Type of Business", "foreign-property"),
                listOf("Property Name", "Villa Rosa"),
                listOf("Quarterly Updates"),
                listOf("Rent Amount", 300),
                listOf("NI Number", "ZZ999999Z"),
                listOf("Self Employment"),
                listOf("Trading Name", "Someone Else's Shop"),
                listOf("Quarterly Updates"),
                listOf("Turnover", 5),
            )))
        val csv = dir.resolve("vat.csv").toFile()
        // The quoted value keeps its comma inside one cell, the trailing empty cells add no
        // values, and the unknown row must not appear among the keys.
        csv.writeText("NI Number,AB123456C\nVAT Returns,,\nPeriod Start Date,2024-01-01,2024-04-01,,\nbox1VatDueOnSales,\"1,000.50\",200\nUnknown row,1\n")

        val store = loader.loadFiles(listOf(FilePair(xlsx.path), FilePair(csv.path))).getOrThrow()

        val shop = rows(store, BusinessSummary("self-employment", "", tradingName = "Corner Shop"), TaxCategory.QUARTERLY_UPDATES)
        // Workbook numbers come back as doubles, so 1000 reads as "1000.0".
        assertEquals(listOf("1000.0", "2500.0"), shop["turnover"])
        assertEquals(listOf("40.0", "60.0"), shop["other"])
        // Keys are lower case with spaces removed, so "Type of Business" becomes typeofbusiness.
        assertEquals(listOf("self-employment"), shop["typeofbusiness"])
        val villa = rows(store, BusinessSummary("foreign-property", ""), TaxCategory.QUARTERLY_UPDATES, "Villa Rosa")
        assertEquals(listOf("300.0"), villa["rentamount"])
        assertEquals(listOf("Villa Rosa"), villa["propertyname"])
        val other = store.loadBusinessData(BusinessSummary("self-employment", "", tradingName = "Someone Else's Shop"), TaxCategory.QUARTERLY_UPDATES)
        // The error for a business that was not read names the businesses that were, each after "
        // - ".
        assertTrue(other.exceptionOrNull()!!.message!!.contains(" - Corner Shop"))

        val vat = store.getDataByType(TaxCategory.VAT_RETURNS).getOrThrow().associate { (k, v) -> k to v.drop(1).map { it.toString() } }
        assertEquals(listOf("2024-01-01", "2024-04-01"), vat["periodstartdate"])
        // Csv values stay as the text in the file, so the quoted amount keeps its comma.
        assertEquals(listOf("1,000.50", "200"), vat["box1vatdueonsales"])
        assertEquals(setOf("vatreturns", "periodstartdate", "box1vatdueonsales"), vat.keys)
    }

    @Test
    fun `a password-protected workbook opens with its stored encrypted password, and one without reports that it needs one`() = loader { loader, manager ->
        val locked = dir.resolve("locked.xlsx").toFile()
        writeWorkbook(locked, mapOf("MTD_VAT" to listOf(listOf("VAT Returns"), listOf("Period Start Date", "2024-01-01"))))
        // The copy is encrypted with the same password but is added without one.
        encryptWorkbook(locked, "s3cret")
        val other = File(locked.parent, "other.xlsx").also { locked.copyTo(it) }

        loader.addFile(locked.path, "s3cret")
        // AccountManager's file list updates asynchronously, so each change is awaited with a
        // five-second limit.
        withTimeout(5000) { manager.files.first { it.size == 1 } }
        manager.addFile(FilePair(other.path))
        val files = withTimeout(5000) { manager.files.first { it.size == 2 } }
        // The stored password for the locked file is non-empty and does not contain the plain
        // text.
        assertTrue(files.first { it.fileName == locked.path }.encPassword.let { it.isNotEmpty() && !it.contains("s3cret") })

        val store = loader.loadFiles(files).getOrThrow()
        assertEquals("2024-01-01", store.getDataByType(TaxCategory.VAT_RETURNS).getOrThrow().toMap()["periodstartdate"]!![1].toString())
        // Loading still succeeds and reads the locked file, while status reports the path of the
        // copy that has no password.
        assertEquals(other.path, loader.status.value)
    }
}
