/*
 * Shows the outcome of the latest activation that ActivationResult holds, over whatever screen is
 * open, and tells the host when an activation has succeeded.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/** Calls [onDone] each time an activation succeeds, so the host can close the activation pane. */
@Composable
fun ActivationCompletionEffect(onDone: () -> Unit) {
    val result by ActivationResult.state.collectAsState()
    val done by rememberUpdatedState(onDone)
    LaunchedEffect(result) { if (result?.first == true) done() }
}

/** The outcome's message until it is acknowledged, which clears ActivationResult. */
@Composable
fun ActivationResultDialog() {
    val result = ActivationResult.state.collectAsState().value ?: return
    ScreenAlertDialog(
        onDismissRequest = { ActivationResult.state.value = null },
        confirmButton = { TextButton({ ActivationResult.state.value = null }) { Text(tr("حسناً")) } },
        title = { Text(tr(if (result.first) "تم التفعيل" else "تعذر التفعيل")) },
        text = { Text(tr(result.second)) },
    )
}
