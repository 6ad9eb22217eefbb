package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast
import uk.co.norviria.pcitsabridge.data.NiReturnsState
import uk.co.norviria.pcitsabridge.data.VatAccountState

// Top-level UI widget functions. These build the rows of cells for the return and
// obligation tables, and draw the compact bordered table that holds them. The helpers
// used here are:
//   fun quarterCellContent(list: List<*>, l: Long, element: Long, ref: Ref.LongRef, index: Int): @Composable () -> Unit
//   fun obligationCellContent(list: List<*>, l: Long, element: Long, ref: Ref.LongRef, index: Int): @Composable () -> Unit
//   fun selectedCellContent(z: Boolean, function: ((String) -> Unit)?, element: Long, s: String, value: Long): @Composable () -> Unit
//   fun Modifier.rightBorderModifier(color: Color): Modifier
//   fun Modifier.bottomBorderModifier(color: Color): Modifier
fun buildRows(
    niReturnsState: NiReturnsState?,
    vatAccountState: VatAccountState?,
    serverStartMs: Long,
    msPerYear: Long,
    showDeadlines: Boolean = false,
    onDeadlineClick: ((deadlineDate: String) -> Unit)? = null,
): List<List<@Composable () -> Unit>> = buildList {
    val details = niReturnsState?.bsToIEReturnDetails

    if (niReturnsState != null && details != null) {
        val rollupDirtyNameSet =
            details.keys.map { it.substringBeforeLast(":") }

        // Names clash when only the part before the last ':' is used, so show the part after it
        val isMultipleYears =
            rollupDirtyNameSet.toSet().size != details.size

        for (key in details.keys) {
            val bsToIEName = if (isMultipleYears) {
                key.substringAfterLast(":")
            } else {
                key.substringBeforeLast(":")
            }
            val ieDetailsToShow = niReturnsState.getIEDetailsToShow(key)

            // Each row gets its own horizon starting at msPerYear, and both quarter cells share
            // it, so one row's quarters never shift another row's deadline cell.
            val horizon = Ref.LongRef()
            horizon.element = msPerYear

            val quarter1 = quarterCellContent(
                ieDetailsToShow,
                serverStartMs,
                msPerYear,
                horizon,
                0
            )
            val quarter2 = quarterCellContent(
                ieDetailsToShow,
                serverStartMs,
                msPerYear,
                horizon,
                1
            )

            // Read after the quarter cells are built, as they may move the horizon
            val bsToIEYearCell = selectedCellContent(
                showDeadlines,
                onDeadlineClick,
                msPerYear,
                bsToIEName,
                horizon.element
            )

            // Column order is name or deadline first, then quarter indexes 0 and 1; colWidths in
            // CompactTable must follow this order.
            add(listOf(bsToIEYearCell, quarter1, quarter2))
        }
    }

    if (vatAccountState != null) {
        val vatObligations =
            vatAccountState.vatObs?.obligations

        if (!vatObligations.isNullOrEmpty()) {

            // The rows appear only when vatObs has obligations, but the cells are built from
            // obligationsToShow, a separate list.
            val vatObs = vatAccountState.obligationsToShow
            val horizon = Ref.LongRef()
            horizon.element = msPerYear
            val vatQ1 = obligationCellContent(
                vatObs,
                serverStartMs,
                msPerYear,
                horizon,
                0
            )
            val vatQ2 = obligationCellContent(
                vatObs,
                serverStartMs,
                msPerYear,
                horizon,
                1
            )
            val vatMsg = selectedCellContent(
                showDeadlines,
                onDeadlineClick,
                msPerYear,
                "VAT",
                horizon.element
            )
            add(listOf(vatMsg, vatQ1, vatQ2))
        }
    }
}

/** Renders rows of composable cells as a compact bordered table */
@Composable
fun CompactTable(rows: List<List<@Composable () -> Unit>>, colWidths: List<Dp>) {
    // With no rows nothing is drawn, not even the outer border.
    if (rows.isEmpty()) return

    val borderColor = MaterialTheme.colorScheme.outlineVariant
    val outerModifier = Modifier
        .border(1.dp, borderColor, RoundedCornerShape(4.dp))

    Column(modifier = outerModifier) {
        rows.forEachIndexed { rowIdx, row ->
            val isLastRow = rowIdx == rows.lastIndex
            val rowModifier = Modifier
                .height(IntrinsicSize.Min)
                .let { if (!isLastRow) it.bottomBorderModifier(borderColor) else it }

            Row(
                modifier = rowModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                row.forEachIndexed { colIdx, cell ->
                    val isLastCol = colIdx == row.lastIndex
                    val cellModifier = Modifier
                        .width(colWidths[colIdx])
                        .fillMaxHeight()
                        .let { if (!isLastCol) it.rightBorderModifier(borderColor) else it }
                        .padding(horizontal = 8.dp, vertical = 4.dp)

                    Box(
                        modifier = cellModifier,
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        cell()
                    }
                }
            }
        }
    }
}
