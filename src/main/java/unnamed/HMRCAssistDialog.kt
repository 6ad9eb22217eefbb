/*
 * Shows the HMRC Assist report for one tax calculation in a dialog and can also print it.
 * HMRCAssistDialog wraps AssistDialogContent in showDialog. Its print action renders the same
 * content off-screen with ContentPadding margins and passes the single resulting image to onPrint.
 * AssistDialogContent lays out a header card followed by one SectionCard per message in a
 * scrolling LazyColumn. Passing a non-null printMargins is what marks print mode: it adds the page
 * margins and flattens every card. HMRCAssistMessageCard draws a message's title, body, optional
 * action and optional links, which open in the desktop browser.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.net.URI

import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.TaxCalculations.Calculation

/**
 * Submit and back both close the dialog, so the only action beyond closing is printing. The print
 * list always holds exactly one image, since the whole report is rendered as a single picture.
 */
@Composable
fun HMRCAssistDialog(
    activeAccount: ActiveAccount,
    calcAssist: Pair<Calculation, HMRCAssist>,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit
): Unit {

    showDialog (
        title = "HMRC Assist — ${activeAccount.displayName()}",
        width = 1000.dp,
        height = 800.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            warningText = "",
            enabled = true,
            onSubmit = onDismiss,
            onBack = onDismiss,
            onPrint = {
                val pageMarginsLeftRight = 60.dp
                val contentPadding = ContentPadding(pageMarginsLeftRight)
                // Render the report off-screen with page margins and hand the image to the printer
                onPrint(buildList { add(PrintHelper.renderToImage { AssistDialogContent(activeAccount = activeAccount, calcAssist = calcAssist, printMargins = contentPadding) }) })
            }
        )
    ) {
        // On-screen rendering passes no printMargins, so no page margins are applied and
        // SectionCard gets null.
        AssistDialogContent(activeAccount, calcAssist)
    }
}


/**
 * Shared by the on-screen dialog and the printed image so that both show identical content. A null
 * printMargins means screen mode; any value means print mode and is forwarded to every
 * SectionCard.
 */
@Composable
private fun AssistDialogContent(
    activeAccount: ActiveAccount,
    calcAssist: Pair<Calculation, HMRCAssist>,
    printMargins: ContentPadding? = null
) {
    // The calculation supplies only the timestamp in the header; everything else comes from the
    // assist half of the pair.
    val calculation = calcAssist.first
    val assist = calcAssist.second
    // Single scrollable column
    val state = rememberLazyListState()
    // A Box is used so the scrollbar can be overlaid on the right edge of the list instead of
    // taking its own slot in a row.
    Box(modifier = Modifier.fillMaxSize()) {
        // Padding stacks in order: 12dp at the end leaves room for the overlaid scrollbar, then
        // 8dp on every side, then any print margins. For example, printing with 60dp gives 68dp at
        // the start and 80dp at the end.
        LazyColumn (
            verticalArrangement = Arrangement.spacedBy(16.dp),
            state = state,
            modifier = Modifier.fillMaxSize().padding(end = 12.dp).padding(8.dp).then(printMargins?.let { Modifier.padding(start = it.start, top = it.top, end = it.end, bottom = it.bottom) } ?: Modifier)
        ) {
            // The header is always the first item, whether or not the report has any messages.
            item {
                SectionCard(printMargins) {
                    SectionTitle("HMRC Assist Report")
                    // The header line combines the account name, NINO and tax year with the
                    // formatted calculation timestamp, so a printed page shows which calculation
                    // it belongs to.
                    TitleMedium("${activeAccount.displayName} (${assist.nino}) ${assist.taxYear} for calculation ${DateFormatter.format(calculation.calculationTimestamp)}")
                }
            }

            // takeIf turns an empty list into null, so a null list and an empty list both take the
            // else branch.
            val messages = assist.messages?.takeIf { it.isNotEmpty() }
            if (messages != null) {
                // The index is zero-based, hence the +1; with three messages the titles read
                // "Message 1 of 3" through "Message 3 of 3".
                itemsIndexed(messages) { index, message ->
                    SectionCard(printMargins) {
                        SectionTitle("Message ${index + 1} of ${messages.size}")
                        HMRCAssistMessageCard(message)
                    }
                }
            } else {
                // With no messages, a single card with no content follows the header.
                item {
                    SectionCard(printMargins) {

                    }
                }
            }
        }
        // The adapter reads the same LazyListState as the list, so the thumb follows scrolling in
        // either direction.
        VerticalScrollbar(
            rememberScrollbarAdapter(scrollState = state),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        )
    }
}

/** The page margins of the printed report. */
class ContentPadding(val start: Dp, val top: Dp = start, val end: Dp = start, val bottom: Dp = start)

/** One part of the report; flat when printed. */
@Composable
private fun SectionCard(printMargins: ContentPadding?, content: @Composable ColumnScope.() -> Unit) {
    /**
     * Elevation is 4dp on screen and 0dp when printMargins is set, so printed cards have no
     * shadow.
     */
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = if (printMargins == null) 4.dp else 0.dp)
    ) {
        // The 16dp inner padding and 8dp spacing apply to every section, including the header.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Renders a single [HMRCAssist.Message] as a styled card.
 */
@Composable
private fun HMRCAssistMessageCard(message: HMRCAssist.Message) {
    // The layout is fixed: title, a thin divider, the body, then the action and link blocks, each
    // shown only when present.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Title
        Text(
            text = message.title,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
        // Divider
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
        // Body text
        Text(
            text = message.body,
            fontSize = 16.sp,
            color = MaterialTheme.colorScheme.onSurface
        )
        // Action (optional)
        message.action?.let { action ->
            Column {
                // This label appears only when the message carries an action, directly above the
                // action text.
                Text(
                    text = "Recommended Action",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                )
                // The action is plain text and is not clickable.
                Text(
                    text = action,
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
        // Links section (optional)
        message.links?.takeIf { it.isNotEmpty() }?.let { links ->
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = "Further Guidance",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                )
                // Each link is one row, with a bullet in the primary colour next to a column
                // holding the link title and its raw URL.
                links.forEach { link ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "•",
                            color = MaterialTheme.colorScheme.primary
                        )
                        Column {
                            // Only the link title becomes clickable. The URL shown beneath it is
                            // ordinary text.
                            val annotatedLinkString = buildAnnotatedString {
                                // The tag holds the URL. The listener opens the address itself and
                                // does not look the tag up.
                                val linkAnnotation = LinkAnnotation.Clickable(
                                    tag = link.url,
                                    styles = TextLinkStyles(
                                        style = SpanStyle(
                                            color = MaterialTheme.colorScheme.primary,
                                            textDecoration = TextDecoration.Underline
                                        )
                                    ),
                                    linkInteractionListener = {
                                        // Failures to open the browser are ignored
                                        runCatching {
                                            // Both the URI constructor and the desktop browse call
                                            // are inside runCatching, so a malformed URL also
                                            // leads to nothing happening.
                                            Desktop.getDesktop()
                                                .browse(URI(link.url))
                                        }
                                    }
                                )
                                // withLink attaches the clickable annotation to exactly the span
                                // appended inside it, which here is the whole title.
                                withLink(linkAnnotation) {
                                    append(link.title)
                                }
                            }
                            // The hand cursor is set on the whole Text, not just on the link span.
                            // Since the string holds only the link, the two cover the same area.
                            Text(
                                text = annotatedLinkString,
                                fontSize = 16.sp,
                                modifier = Modifier.pointerHoverIcon(icon = PointerIcon.Hand),
                            )
                            // Show the URL beneath the link title (small, styled)
                            Text(
                                text = link.url,
                                fontSize = 14.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}
