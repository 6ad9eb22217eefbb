/*
 * Holds reusable Compose content lambdas, each created once as a property of this object, for
 * callers to pass into slot parameters. The first three take a RowScope receiver and the rest take
 * none, so each fits only slots of the matching function type. All four icon lambdas draw the same
 * filled check mark and differ only in their accessibility text.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object WidgetLambdas {
  /**
   * The RowScope receiver matches slots typed RowScope.() -> Unit, such as material3 Button
   * content.
   */
  val printLabel: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      "Print",
    )
  }

  val closeLabel: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      "Close",
    )
  }

  val cancelLabel: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      "CANCEL",
    )
  }

  val legalDeclarationLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      "Legal Declaration",
    )
  }

  /**
   * Requests a 10 dp icon rather than the default size; contentDescription is the text
   * accessibility services announce.
   */
  val hideUnchangedIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
      modifier = Modifier.size(10.dp),
      imageVector = Icons.Filled.Check,
      contentDescription = "Hide Unchanged",
    )
  }

  val hideUnchangedLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      "hide unchanged",
    )
  }

  val hideNotPresentIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
      modifier = Modifier.size(10.dp),
      imageVector = Icons.Filled.Check,
      contentDescription = "Hide not present",
    )
  }

  val hideNotPresentLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      "hide not present",
    )
  }

  val showFilePathIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
      modifier = Modifier.size(10.dp),
      imageVector = Icons.Filled.Check,
      contentDescription = "Show file path",
    )
  }

  val pathLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      "path",
    )
  }

  val showSheetNameIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
      modifier = Modifier.size(10.dp),
      imageVector = Icons.Filled.Check,
      contentDescription = "Show sheet name",
    )
  }

  val nameLabel: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      "name",
    )
  }

  /**
   * Composes nothing, so it fills a required slot without drawing content.
   */
  val blankQuarterLambda: @Composable () -> Unit = {
  }

  val blankObligationLambda: @Composable () -> Unit = {
  }
}
