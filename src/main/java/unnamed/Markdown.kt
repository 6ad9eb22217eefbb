package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes

/*
 * The alerts' Markdown: parsed with org.jetbrains' markdown parser into the blocks of an
 * AnnotatedText (bold, italic, code and links kept), drawn by RichText in the style it is given.
 */

/** A parsed document: its blocks (paragraphs, headings, list items), each with its links kept as the AST gave them. */
class AnnotatedText(val blocks: List<AnnotatedBlock>)

class AnnotatedBlock(val heading: Boolean, val text: String, val node: ASTNode)

class MarkdownParser {
    fun parse(text: String): AnnotatedText {
        val root = org.intellij.markdown.parser.MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(text)
        val blocks = mutableListOf<AnnotatedBlock>()
        fun collect(node: ASTNode) {
            when (node.type) {
                MarkdownElementTypes.PARAGRAPH -> blocks += AnnotatedBlock(false, text, node)
                MarkdownElementTypes.ATX_1, MarkdownElementTypes.ATX_2, MarkdownElementTypes.ATX_3,
                MarkdownElementTypes.SETEXT_1, MarkdownElementTypes.SETEXT_2 -> blocks += AnnotatedBlock(true, text, node)
                MarkdownElementTypes.CODE_FENCE, MarkdownElementTypes.CODE_BLOCK -> blocks += AnnotatedBlock(false, text, node)
                else -> node.children.forEach(::collect)
            }
        }
        collect(root)
        return AnnotatedText(blocks)
    }
}

class RichTextTypography(val userLinkStyles: TextLinkStyles? = null)

class RichTextStyle(val typography: RichTextTypography = RichTextTypography())

/** What RichText's content draws with. */
class TextScope(val style: RichTextStyle)

@Composable
fun RichText(style: RichTextStyle = RichTextStyle(), content: @Composable TextScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { TextScope(style).content() }
}

object MarkdownRenderer {
    @Composable
    fun render(textScope: TextScope, text: AnnotatedText) {
        for (block in text.blocks) {
            val annotated = annotate(block.node, block.text, textScope.style.typography.userLinkStyles)
            Text(annotated, style = if (block.heading) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge)
        }
    }

    private fun annotate(node: ASTNode, source: String, links: TextLinkStyles?): AnnotatedString = buildAnnotatedString {
        fun append(n: ASTNode) {
            when (n.type) {
                MarkdownElementTypes.STRONG -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { n.children.forEach(::append) }
                MarkdownElementTypes.EMPH -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { n.children.forEach(::append) }
                MarkdownElementTypes.CODE_SPAN ->
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(n.getTextInNode(source).trim('`').toString()) }
                MarkdownElementTypes.INLINE_LINK -> {
                    val label = n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                    val url = n.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }?.getTextInNode(source)?.toString() ?: ""
                    withLink(LinkAnnotation.Url(url, links)) {
                        label?.children?.filter { it.type != MarkdownTokenTypes.LBRACKET && it.type != MarkdownTokenTypes.RBRACKET }?.forEach(::append)
                        Unit
                    }
                }
                MarkdownElementTypes.AUTOLINK, GFMTokenTypes.GFM_AUTOLINK -> {
                    val url = n.getTextInNode(source).trim('<', '>').toString()
                    withLink(LinkAnnotation.Url(url, links)) { append(url) }
                }
                MarkdownTokenTypes.EMPH, MarkdownTokenTypes.ATX_HEADER, MarkdownTokenTypes.BACKTICK, MarkdownTokenTypes.CODE_FENCE_START,
                MarkdownTokenTypes.CODE_FENCE_END, MarkdownTokenTypes.FENCE_LANG -> Unit
                MarkdownTokenTypes.EOL -> append(if (node.type == MarkdownElementTypes.PARAGRAPH) " " else "\n")
                else -> if (n.children.isEmpty()) append(n.getTextInNode(source).toString()) else n.children.forEach(::append)
            }
        }
        node.children.forEach(::append)
    }
}
