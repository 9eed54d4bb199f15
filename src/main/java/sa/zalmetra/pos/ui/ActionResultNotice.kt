/*
 * Shows the result of a one-tap action (such as showing the cart on a menu device) in a small
 * dialog: the text, in the error colour when the action failed, and an OK button that dismisses it.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

@Composable
fun ActionResultNotice(text: String, isError: Boolean, onDismiss: () -> Unit) {
    ScreenAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("حسنًا")) } },
        text = { Text(text, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface) },
    )
}
