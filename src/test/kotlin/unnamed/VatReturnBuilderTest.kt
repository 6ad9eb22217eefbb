/*
 * Checks VatReturnBuilder.buildVatReturn against the two sources a loaded store can hold: a
 * workbook whose Q-prefixed named ranges give each quarter's dates and boxes, and a CSV whose
 * columns each hold one period. Each test writes a file into the temporary folder and loads it
 * through the VatFileLoader that withLoader supplies. It then compares the nine boxes in order.
 * The builder has to pick the data whose period dates match the obligation. It fails with a
 * message when a required box or the whole period is missing.
 */
package unnamed

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uk.co.norviria.pcitsabridge.data.FilePair
import uk.co.norviria.pcitsabridge.data.VatObligations

class VatReturnBuilderTest {
    @TempDir
    lateinit var dir: Path

    private val q2 = VatObligations.VatObligation(start = "2024-04-01", end = "2024-06-30", due = "2024-08-07", status = "O", periodKey = "24A2")

    /**
     * Boxes 1 to 9 in order, so one list comparison checks every figure of a return at once.
     */
    private fun totals(r: uk.co.norviria.pcitsabridge.data.VatReturn) = listOf(
        r.vatDueSales, r.vatDueAcquisitions, r.totalVatDue, r.vatReclaimedCurrPeriod, r.netVatDue,
        r.totalValueSalesExVAT, r.totalValuePurchasesExVAT, r.totalValueGoodsSuppliedExVAT, r.totalAcquisitionsExVAT)

    @Test
    fun `a return is built from the Q1 to Q4 named ranges of a workbook`() = withLoader(dir) { loader, _ ->
        val xlsx = dir.resolve("vat.xlsx").toFile()
        // Q1 is another period; Q2 is the obligation's, with dates as Excel keeps them (day numbers); Q1's box 9 refers to a deleted cell.
        writeWorkbook(xlsx, mapOf("VAT" to listOf(
            listOf("Q1", 45292, 45382, 1, 1, 1, 1, 1),
            listOf("Q2", 45383, 45473, 500.25, 20.004, 800, 12000.9, 9000.5, 7.9))),
            names = mapOf("Q1_VAT_PERIOD_START" to "VAT!\$B\$1", "Q1_VAT_PERIOD_END" to "VAT!\$C\$1",
                "Q2_VAT_PERIOD_START" to "VAT!\$B\$2", "Q2_VAT_PERIOD_END" to "VAT!\$C\$2", "Q2_VAT_BOX1" to "VAT!\$D\$2",
                "Q2_VAT_BOX2" to "VAT!\$E\$2", "Q2_VAT_BOX4" to "VAT!\$F\$2", "Q2_VAT_BOX6" to "VAT!\$G\$2",
                "Q2_VAT_BOX7" to "VAT!\$H\$2", "Q2_VAT_BOX8" to "VAT!\$I\$2", "Q1_VAT_BOX9" to "VAT!#REF!"))
        // loadFiles answers a Result, and getOrThrow makes a failed load fail the test here rather
        // than show up later as a builder error.
        val store = loader.loadFiles(listOf(FilePair(xlsx.path))).getOrThrow()

        // Only Q1 names a box 9, and its reference is deleted, so Q2 has no box 9 and reads it as
        // 0.0. The broken name must not stop the load either.
        val vatReturn = VatReturnBuilder.buildVatReturn(store, q2).getOrThrow()
        // The workbook holds no period key, so this one can only come from the obligation passed
        // in.
        assertEquals("24A2", vatReturn.periodKey)
        // Box 2 is rounded to 20.0 as it is read; box 3 is box 1 + box 2; box 5 is |box 3 - box 4|; boxes 6 to 9 are whole pounds.
        assertEquals(listOf(500.25, 20.0, 520.25, 800.0, 279.75, 12000.0, 9000.0, 7.0, 0.0), totals(vatReturn))
    }

    @Test
    fun `a return is built from the VAT_RETURNS section of a csv, and refused when box 1, 4, 6 or 7 is missing`() = withLoader(dir) { loader, _ ->
        val boxes = listOf("box1VatDueOnSales,10,100.50", "box4VatReclaimedOnPurchases,5,250.25",
            "box6TotalValueOfSales,50,900", "box7TotalValueOfPurchases,25,1200")
        // Each call drops the box rows that begin with without and writes its own file (vat.csv,
        // or vatbox1.csv and so on), so every store is loaded from fresh content.
        suspend fun store(without: String = "") = dir.resolve("vat$without.csv").toFile().let { csv ->
            csv.writeText((listOf("VAT Returns", "Period Start Date,2024-01-01,01/04/2024", "Period End Date,2024-03-31,2024-06-30") +
                boxes.filterNot { without.isNotEmpty() && it.startsWith(without) }).joinToString("\n"))
            loader.loadFiles(listOf(FilePair(csv.path))).getOrThrow()
        }

        // The second column is taken because its dates match q2, one written as 01/04/2024. Box 5
        // is |100.50 - 250.25| = 149.75, and the absent boxes 2, 8 and 9 read as 0.0.
        assertEquals(listOf(100.5, 0.0, 100.5, 250.25, 149.75, 900.0, 1200.0, 0.0, 0.0), totals(VatReturnBuilder.buildVatReturn(store(), q2).getOrThrow()))
        // Each required box is removed on its own, and the failure's message has to begin with
        // that box's name.
        for ((box, message) in listOf("box1" to "Box 1", "box4" to "Box 4", "box6" to "Box 6", "box7" to "Box 7")) {
            val refused = VatReturnBuilder.buildVatReturn(store(box), q2)
            assertTrue(refused.exceptionOrNull()!!.message!!.startsWith(message), box)
        }
        // Q3's dates match neither column, so the builder refuses and names the period in the
        // 01-Jul-2024 form.
        val noPeriod = VatReturnBuilder.buildVatReturn(store(), q2.copy(start = "2024-07-01", end = "2024-09-30"))
        assertTrue(noPeriod.exceptionOrNull()!!.message!!.contains("No matching VAT data found for period 01-Jul-2024 - 30-Sep-2024"))
    }
}
