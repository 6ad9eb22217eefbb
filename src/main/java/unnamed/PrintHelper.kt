/*
 * Renders Composable content to fixed-size AWT images and prints a list of images, one per page.
 * printImages shows the print dialog on the main dispatcher and then runs the job on the IO
 * dispatcher, with printPage as the Printable callback that fits each image into the page's
 * imageable area. Failures from the dialog or from printing go to the caller's onError callback,
 * and describeError turns such errors into display text.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterIOException
import java.awt.print.PrinterJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintHelper {
    companion object {
        private val scope = CoroutineScope(Dispatchers.Main.immediate)

        fun describeError(e: Throwable): String {
            return when (e) {
                is PrinterIOException -> {
                    val cause = e.ioException
                    // For a printer I/O error, this prefers the wrapped IOException's message,
                    // then that exception's class name, then the outer exception's class name.
                    val message = cause?.message ?: cause?.javaClass?.simpleName ?: e.javaClass.simpleName
                    "Print failed: $message"
                }
                else -> e.message ?: e.javaClass.simpleName
            }
        }

        fun printImages(images: List<BufferedImage>, onError: (Throwable) -> Unit) {
            scope.launch(Dispatchers.Main) {
                val job = PrinterJob.getPrinterJob()
                job.setPrintable { g, pageFormat, pageIndex ->
                    printPage(images, g, pageFormat, pageIndex)
                }

                // If the dialog throws, onError runs and the result becomes null, so printing is
                // skipped; only an explicit true from the dialog starts the job.
                runCatching { job.printDialog() }
                    .onFailure { e -> onError(e) }
                    .getOrNull()
                    .also { shouldPrint ->
                        if (shouldPrint == true) {
                            withContext(Dispatchers.IO) {
                                runCatching { job.print() }
                                    .onFailure { e -> onError(e) }
                            }
                        }
                    }
            }
        }

        private fun printPage(images: List<BufferedImage>, g: Graphics, pageFormat: PageFormat, pageIndex: Int): Int {
            // NO_SUCH_PAGE ends the job; with two images, pages 0 and 1 print and page 2 stops it.
            if (pageIndex >= images.size) {
                return Printable.NO_SUCH_PAGE
            }

            val img = images[pageIndex]
            val g2d = g as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)

            g2d.translate(pageFormat.imageableX.toInt(), pageFormat.imageableY.toInt())
            // Taking the smaller ratio keeps the aspect ratio and fits the whole image: a 2118 by
            // 3020 image in a 468 by 648 area gives about 0.221 and 0.215, so 0.215 is used.
            val scale = minOf(
                pageFormat.imageableWidth / img.width,
                pageFormat.imageableHeight / img.height
            )
            g2d.scale(scale, scale)
            g2d.drawImage(img, 0, 0, null)
            return Printable.PAGE_EXISTS
        }

        /**
         * Helper to render any Composable to a BufferedImage (Portrait).
         */
        fun renderToImage(content: @Composable () -> Unit): BufferedImage {
            // These are pixel sizes; at density 2, the content lays out in a 1059 by 1510 dp area.
            val width = 2118
            val height = 3020
            val density = Density(2f)

            val scene = ImageComposeScene(
                width = width,
                height = height,
                density = density,
                content = content
            )

            val skiaImage = scene.render()
            val bitmap = skiaImage.toComposeImageBitmap()
            val awtImage = bitmap.toAwtImage()
            scene.close()

            return awtImage
        }
    }
}
