package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun TitleLarge(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
fun TitleMedium(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
fun StatusText(
    text: String,
    modifier: Modifier = Modifier
) {
    // Same style as TitleLarge plus the primary color, so status lines match title size.
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}

// Builds the composable content of the submit step; onSubmitOverride, when given, replaces onSubmit.
fun submitSection(
    description: String = "",
    title: String = "SUBMIT",
    buttonText: String = "Send to HMRC",
    enabled: Boolean = true,
    onSubmit: () -> Unit = {},
    onSubmitOverride: (() -> Unit)? = null,
    onAfterSubmit: () -> Unit = {},
): @Composable () -> Unit = {
    Column {
        // The returned lambda captures all arguments when submitSection is called, so callers must
        // rebuild it to change any of them.
        TitleMedium(title)
        // An empty description adds no Text, so no blank line appears under the title.
        if (description.isNotEmpty()) {
            Text(text = description)
        }
        // The chosen submit handler runs before onAfterSubmit. If it throws, onAfterSubmit is
        // skipped. Disabling the button blocks both.
        Button(
            onClick = {
                (onSubmitOverride ?: onSubmit)()
                onAfterSubmit()
            },
            enabled = enabled,
        ) {
            Text(text = buttonText)
        }
    }
}

@Composable
fun ResultSection(
    submissionProgress: SubmissionState,
) {
    // Test wording shows only in test mode with verbose off; verbose mode shows the real
    // declaration even for test submissions.
    val disclaimerNote = if (submissionProgress.isTestMode() && !AccountManager.isVerbose()) {
        "I UNDERSTAND THIS IS TEST DATA"
    } else {
        "I DECLARE THAT THIS INFORMATION IS TRUE AND COMPLETE"
    }
    Text(
        text = disclaimerNote,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
    )
    Text(
        text = "Result of Submission",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
    Column(
        modifier = Modifier.padding(start = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Success and Failure stamp their own instant. The idle branch reuses the
        // test-mode-and-not-verbose check from the disclaimer, so both texts always agree; change
        // them together.
        when (submissionProgress) {
            is SubmissionState.HmrcWait -> Text(
                text = "Waiting for HMRC response...",
                style = MaterialTheme.typography.bodyLarge,
            )
            is SubmissionState.Success -> Text(
                text = "${TimeFormatter.formatDateTime(submissionProgress.instant, false)} - Successful ${if (submissionProgress.isTestMode()) "test" else ""} submission with ID : ${submissionProgress.resultId}",
                color = SuccessColor,
                style = MaterialTheme.typography.bodyLarge,
            )
            is SubmissionState.Failure -> Text(
                text = "${TimeFormatter.formatDateTime(submissionProgress.instant, false)} - Failed submission : ${submissionProgress.error.message}",
                color = ErrorColor,
                style = MaterialTheme.typography.bodyLarge,
            )
            else -> Text(
                text = if (submissionProgress.isTestMode() && !AccountManager.isVerbose()) {
                    "Press 'Send to HMRC' to test your data against HMRC's test API"
                } else {
                    "Press 'Send to HMRC' to file the data with HMRC"
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
