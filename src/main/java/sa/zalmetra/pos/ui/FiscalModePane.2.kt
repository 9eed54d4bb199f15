/*
 * Shows a card for wiping simulation data, but only when SimulationWipe.available approves the
 * current mode. The card's button opens a confirmation dialog. Confirming calls
 * SimulationWipe.scheduleAndRestart, and any exception it throws is caught and shown as an error
 * line on the card. The dialog's visibility, the typed text and the last failure message are kept
 * with remember, so they survive recomposition but are lost when the card leaves the composition.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.licensing.SimulationWipe
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

@Composable
private fun SimulationWipeCard(activeMode: String) {
    val context = LocalContext.current
    // The same activation object from the application's container goes to both the availability
    // check and the wipe call.
    val activation = (context.applicationContext as SmcoPosApplication).container.activation
    // Returning here makes the card emit nothing, and the remembered state below is only created
    // once the wipe is available.
    if (!SimulationWipe.available(activeMode, activation, context)) return
    var showDialog by remember { mutableStateOf(false) }
    var confirmText by remember { mutableStateOf("") }
    var failure by remember { mutableStateOf<String?>(null) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                tr("حذف بيانات المحاكاة والبدء من جديد"),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                tr(
                    "إذن من المالك لمرة واحدة. يحذف كل بيانات هذا الجهاز " +
                        "(المبيعات والأصناف والمستخدمين وشهادة المحاكاة) ويعيد التطبيق كأنه " +
                        "جديد، ويبقى الترخيص. احفظ «نسخة المنتجات» أولًا إن أردت إعادة الأصناف.",
                ),
            )
            // Clearing confirmText each time the dialog opens forces the user to retype the word
            // rather than reuse an earlier entry.
            SettingsOutlinedButton(
                onClick = {
                    showDialog = true
                    confirmText = ""
                },
                destructive = true,
            ) {
                Text(tr("حذف بيانات المحاكاة"))
            }
            // Keeps showing the last failure's message, since nothing resets it to null; a later
            // failure simply replaces it.
            failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    if (showDialog) {
        ScreenAlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(tr("تأكيد حذف بيانات المحاكاة")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr(
                            "لا يمكن التراجع. اكتب كلمة «حذف» للتأكيد، " +
                                "ثم يُعاد تشغيل التطبيق.",
                        ),
                    )
                    // take(10) caps input at ten characters. The confirm button compares the
                    // trimmed text with the word, so leading or trailing spaces still enable it.
                    OutlinedTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it.take(10) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = confirmText.trim() == "حذف",
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                    onClick = {
                        runCatching {
                            // activeMode, the true flag and activation are passed through
                            // unchanged. Nothing here closes the dialog or updates local state
                            // when the call succeeds.
                            SimulationWipe.scheduleAndRestart(context, activeMode, true, activation)
                        }.onFailure {
                            // A throwable whose message is null sets failure to null, so the
                            // dialog closes but no error text appears on the card.
                            failure = it.message
                            showDialog = false
                        }
                    },
                ) { Text(tr("حذف وإعادة التشغيل")) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(tr("إلغاء")) }
            },
        )
    }
}
