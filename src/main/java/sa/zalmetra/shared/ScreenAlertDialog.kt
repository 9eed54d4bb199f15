/*
 * Dialogs of the screens: a Material alert dialog in the theme's dialog shape, and a plain dialog
 * window. Both draw their content at the interface scale in effect.
 */
package sa.zalmetra.shared

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * onDismiss, confirm, dismiss and content are the shorter names some screens give the
 * onDismissRequest, confirmButton, dismissButton and text slots.
 */
@Composable
fun ScreenAlertDialog(
    onDismissRequest: () -> Unit = {},
    confirmButton: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
    onDismiss: () -> Unit = onDismissRequest,
    confirm: @Composable () -> Unit = confirmButton,
    dismiss: (@Composable () -> Unit)? = dismissButton,
    content: (@Composable () -> Unit)? = text,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ScreenWindowContent(confirm) },
        modifier = modifier,
        dismissButton = dismiss?.let { slot -> { ScreenWindowContent(slot) } },
        title = title?.let { slot -> { ScreenWindowContent(slot) } },
        text = content?.let { slot -> { ScreenWindowContent(slot) } },
        shape = LocalScreenDialogShape.current ?: AlertDialogDefaults.shape,
        properties = properties,
    )
}

@Composable
fun ScreenDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest, properties) { ScreenWindowContent(content) }
}
