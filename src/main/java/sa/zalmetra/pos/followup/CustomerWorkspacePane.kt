/*
 * Shows a card that links this cashier to a remote workspace location, completes the link after
 * the user approves it in a browser, and then offers refreshing data and uploading the local
 * catalog. Every background step goes through runAction, which launches on the composition's
 * coroutine scope and shares the busy flag and message text, so only one action runs at a time and
 * its error appears in the card. Linking has two phases: start returns an approval URL that is
 * opened externally and marks the pane as waiting, and then completeLink calls finish, either from
 * a button or automatically on the next ON_RESUME.
 */
package sa.zalmetra.pos.followup

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sa.zalmetra.pos.SmcoPosApplication

@Composable
fun CustomerWorkspacePane(actor: String) {
    val context = LocalContext.current
    val workspace = (context.applicationContext as SmcoPosApplication).container.customerWorkspace
    val scope = rememberCoroutineScope()
    // An empty location means unlinked and selects the link UI. It is read once when the pane
    // enters composition and re-read only by completeLink, not when the workspace changes
    // elsewhere.
    val location = remember { mutableStateOf(workspace.location()) }
    val syncStatus = workspace.syncStatus.collectAsState()
    val showLinkDialog = rememberSaveable { mutableStateOf(false) }
    val showImportDialog = rememberSaveable { mutableStateOf(false) }
    // Saveable so the waiting state and open dialogs survive recreation while the user is away in
    // the browser, whereas busy and message use plain remember and start over.
    val waitingForApproval = rememberSaveable { mutableStateOf(workspace.waitingForApproval()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Finishes a pending link automatically when the screen comes back from the approval page.
    val onResume = remember(waitingForApproval, scope, workspace, actor, context) {
        {
            // Skips while an action runs or once linked, so a resume during an action or after
            // success never calls finish again.
            if (waitingForApproval.value && !busy.value && location.value.isEmpty()) {
                completeLink(workspace, actor, context, location, waitingForApproval, scope, busy, message)
            }
            Unit
        }
    }
    // The observer reads the latest lambda through this holder, so it is registered once per
    // lifecycle instead of on every recomposition.
    val currentOnResume = rememberUpdatedState(onResume)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentOnResume.value()
        }
        // Adding an observer to an already resumed lifecycle replays ON_RESUME, so a pending link
        // is also attempted when the pane first enters composition.
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("إدارة المنشأة", style = MaterialTheme.typography.titleMedium)
            if (location.value.isEmpty()) {
                Text("اربط هذا الكاشير بفرعك لاستقبال أصنافه وأسعاره.")
                val enabled = !busy.value
                // In the waiting state this reopens the same dialog, whose confirm calls start
                // again and opens a fresh approval URL.
                val onLink = remember(showLinkDialog) { { showLinkDialog.value = true } }
                OutlinedButton(onClick = onLink, enabled = enabled) {
                    Text(if (waitingForApproval.value) "فتح صفحة اعتماد الربط" else "ربط بمنشأة")
                }
                if (waitingForApproval.value) {
                    val onComplete = remember(waitingForApproval, scope, workspace, actor, context) {
                        { completeLink(workspace, actor, context, location, waitingForApproval, scope, busy, message) }
                    }
                    Button(onClick = onComplete, enabled = !busy.value) { Text("إكمال الربط") }
                }
            } else {
                Text(location.value)
                if (syncStatus.value.isNotBlank()) Text(syncStatus.value, style = MaterialTheme.typography.bodySmall)
                val enabled = !busy.value
                val onRefresh = remember(scope, workspace, actor) {
                    { runAction(scope, busy, message) { workspace.refresh(actor) } }
                }
                OutlinedButton(onClick = onRefresh, enabled = enabled) { Text("تحديث البيانات") }
                val onImport = remember(showImportDialog) { { showImportDialog.value = true } }
                TextButton(onClick = onImport, enabled = !busy.value) { Text("رفع أصناف هذا الكاشير") }
            }
            if (busy.value) LinearProgressIndicator()
            if (message.value.isNotBlank()) Text(message.value)
        }
    }
    if (showImportDialog.value) {
        val onDismissImport = remember(showImportDialog) { { showImportDialog.value = false } }
        val onConfirmImport = remember(showImportDialog, scope, workspace, actor) {
            {
                showImportDialog.value = false
                // The success text is set last, after runAction has cleared the message, so it
                // stays visible. If the upload or refresh throws, the error text is shown instead.
                runAction(scope, busy, message) {
                    val count = workspace.uploadLocalCatalog(actor)
                    workspace.refresh(actor)
                    message.value = "اكتمل الاستيراد · $count صنف"
                }
            }
        }
        AlertDialog(
            onDismissRequest = onDismissImport,
            confirmButton = { TextButton(onClick = onConfirmImport) { Text("استيراد واعتماد") } },
            dismissButton = { TextButton(onClick = onDismissImport) { Text("إلغاء") } },
            title = { Text("رفع أصناف هذا الكاشير") },
            text = { Text("سيتم إرسال أصنافك وأسعارك الحالية إلى منشأتك لمراجعتها من الويب قبل تعميمها.") }
        )
    }
    if (showLinkDialog.value) {
        val onDismissLink = remember(showLinkDialog) { { showLinkDialog.value = false } }
        val onConfirmLink = remember(showLinkDialog, scope, workspace, actor, waitingForApproval, context) {
            {
                showLinkDialog.value = false
                runAction(scope, busy, message) {
                    val url = workspace.start(actor)
                    // Set before opening the browser so the resume on return triggers
                    // completeLink. If startActivity throws, waiting stays true and the error is
                    // shown.
                    waitingForApproval.value = true
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }
        AlertDialog(
            onDismissRequest = onDismissLink,
            confirmButton = { TextButton(onClick = onConfirmLink) { Text("متابعة الاعتماد") } },
            dismissButton = { TextButton(onClick = onDismissLink) { Text("إلغاء") } },
            title = { Text("ربط الكاشير بمنشأة") },
            text = { Text("سيتم فتح لوحة التحكم لاعتماد الربط. عند العودة ستُكمل العملية تلقائياً.") }
        )
    }
}

private fun completeLink(
    workspace: CustomerWorkspace,
    actor: String,
    context: Context,
    location: MutableState<String>,
    waiting: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) = runAction(scope, busy, message) {
    // If finish throws, waiting stays true and location stays empty, so the next resume or button
    // tap retries. Location is read right after finish, so the card switches to the linked view
    // before the job is scheduled. A failing refresh leaves the link in place.
    workspace.finish(actor)
    location.value = workspace.location()
    CustomerCatalogJob.schedule(context)
    waiting.value = false
    workspace.refresh(actor)
}

private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    action: suspend () -> Unit
) {
    // Click handlers run on the main thread, and busy is set before launch. A second tap that
    // arrives before the first action ends returns here and is dropped, not queued.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            message.value = ""
            action()
        } catch (error: CancellationException) {
            // Rethrown so that cancellation, when the scope leaves composition, ends the coroutine
            // without showing a message. The finally block still clears busy.
            throw error
        } catch (error: Exception) {
            // An exception without text falls back to one fixed line, which is also used for
            // refresh and import failures, not only linking.
            message.value = error.message ?: "تعذر إكمال الربط"
        } finally {
            busy.value = false
        }
    }
}
