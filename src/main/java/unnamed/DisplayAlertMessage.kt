/*
 * Shows a set of activity alerts together in one dialog. The messages are joined into a single
 * markdown text, and the dialog's title and icon follow the most severe level present.
 * DisplayAlertMessages builds the text and the header choice and hands both to
 * AppDialog.showDialog. selectableMessage holds the scroll state and wraps scrollableMessage,
 * which parses the text and renders it through renderMessage. That same scroll state drives both
 * the column and its scrollbar.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

@Composable
@Suppress("unused")
fun DisplayAlertMessages(
    alertMessages: SnapshotStateSet<ActivityItem>,
    onDismiss: () -> Unit
) {
    // Each single newline inside a message is doubled so markdown keeps it as a paragraph break,
    // and two newlines separate one alert from the next; for example "a\nb" becomes "a\n\nb\n\n".
    // An empty set yields empty text.
    val text = buildString {
        alertMessages.forEach { alert ->
            append(alert.message.replace("\n", "\n\n")).append('\n').append('\n')
        }
    }

    // Picks the highest severity present: any ERROR wins, otherwise any WARN, otherwise the info
    // title and icon, which also covers an empty set.
    val (title, icon) =
        if (alertMessages.any { it.severity == ActivityItem.Severity.ERROR }) {
            stringResource(StringKeys.errorTitle(Res.StringRefs)) to Icons.Default.Error
        } else {
            if (alertMessages.any { it.severity == ActivityItem.Severity.WARN }) {
                stringResource(StringKeys.warningTitle(Res.StringRefs)) to Icons.Default.Warning
            } else {
                stringResource(StringKeys.infoTitle(Res.StringRefs)) to Icons.Default.Info
            }
        }

    // The dialog has a fixed 900 by 400 dp size, and the same title string serves as the dialog
    // title and in the header row.
    AppDialog.showDialog(
        title = title,
        headerContent = {
            messageHeader(icon, title)
        },
        width = 900.dp,
        height = 400.dp,
        onDismiss = onDismiss,
        content = {
            selectableMessage(text)
        },
    )
}

@Composable
private fun renderMessage(document: AnnotatedText, scope: TextScope) {
    MarkdownRenderer.render(
        textScope = scope,
        text = document
    )
}

/**
 * The column's verticalScroll and the scrollbar adapter use one ScrollState, so dragging the
 * scrollbar moves the text and scrolling the text moves the thumb.
 */
@Composable
private fun scrollableMessage(verticalScrollState: ScrollState, text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(verticalScrollState), // only scroll here
            verticalArrangement = Arrangement.SpaceAround,
            horizontalAlignment = Alignment.Start
        ) {
            // The markdown is parsed again whenever this column recomposes.
            val document = MarkdownParser().parse(text)

            val typography = RichTextTypography(
                userLinkStyles = TextLinkStyles(
                    style = SpanStyle(color = MaterialTheme.colorScheme.primary)
                )
            )

            // Link spans take the theme's primary colour, and the RichText receiver is passed on
            // as the TextScope that renderMessage draws into.
            RichText(
                style = RichTextStyle(
                    typography = typography
                )
            ) {
                renderMessage(document, this)
            }
        }

        // Scrollbar outside the scrollable content
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(verticalScrollState),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(16.dp)
                .fillMaxHeight()
        )
    }
}

@Composable
private fun messageHeader(
    icon: ImageVector,
    title: String
) {
    // The icon is centred vertically against the title, and the title doubles as the icon's
    // content description.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,               // ⚠, ℹ, ❌
            contentDescription = title,
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(8.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun selectableMessage(text: String) {
    // The scroll state is remembered outside the SelectionContainer and passed down, so its
    // position survives recomposition of the selectable content.
    val verticalScrollState = rememberScrollState()
    SelectionContainer {
        scrollableMessage(verticalScrollState, text)
    }
}
