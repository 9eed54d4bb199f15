/*
 * Renders the body of the menu-device pairing dialog entirely from state holders supplied by the
 * caller, reading each through small accessor helpers so that any change to those states
 * recomposes the view. It shows no pairing logic itself: choice chips call selectChoice, the
 * expired-code button calls newPairingAction, the cancel button calls dismissErrorAction, and the
 * replacement button only sets the review flag. Each block is gated by a combination of loading,
 * success, QR, device-limit and error states. Stable test tags mark the dialog, success text, QR
 * image, replacement button and error text for UI tests.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import sa.zalmetra.shared.MenuPairingQr
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

// Helpers used here and declared elsewhere in this file:
//   private fun pairedDevices(state: MutableState<List<JSONObject>>): List<JSONObject>
//   private fun maxDevices(state: MutableState<Int?>): Int?
//   private fun isLoading(state: MutableState<Boolean>): Boolean
//   private fun isSuccess(state: MutableState<Boolean>): Boolean
//   private fun choices(state: MutableState<List<String>>): List<String>
//   private fun selectedChoice(state: MutableState<String>): String
//   private fun selectedDeviceId(state: MutableState<String?>): String?
//   private fun setSelectedDeviceId(state: MutableState<String?>, id: String)
//   private fun pairingQr(state: MutableState<MenuPairingQr?>): MenuPairingQr?
//   private fun qrBitmap(state: MutableState<ImageBitmap?>): ImageBitmap?
//   private fun errorMessage(state: MutableState<String>): String
//   private fun remainingSeconds(state: MutableIntState): Int
//   private fun setShowReview(state: MutableState<Boolean>, value: Boolean)
//   private fun selectChoice(...)
//   private fun newPairingAction(...)
//   private fun dismissErrorAction(...)

// Body of the pairing dialog: the device list, the selection chips, the QR code and the action buttons.
@Composable
private fun MenuPairingDialogContent(
    scope: CoroutineScope,
    context: Context,
    bridge: MenuBridge,
    pairingKey: String,
    loadingState: MutableState<Boolean>,
    maxDevicesState: MutableState<Int?>,
    pairedDevicesState: MutableState<List<JSONObject>>,
    successState: MutableState<Boolean>,
    choicesState: MutableState<List<String>>,
    selectedChoiceState: MutableState<String>,
    selectedDeviceIdState: MutableState<String?>,
    errorState: MutableState<String>,
    qrState: MutableState<MenuPairingQr?>,
    qrBitmapState: MutableState<ImageBitmap?>,
    keyState: MutableState<String>,
    showReviewState: MutableState<Boolean>,
    remainingSecondsState: MutableIntState,
) {
    // The column scrolls vertically because the device list, the QR image and several notes can
    // together exceed the dialog height, and every child is centred horizontally.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .testTag("menu-pair-dialog"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(tr("من جهاز المنيو اختر «مسح رمز الكاشير». يجب أن يكون الجهازان على الشبكة المحلية نفسها."), style = MaterialTheme.typography.bodyMedium)
        // The progress bar is shown only while loadingState is true; the same flag disables the
        // chips and the new-code button, so the user cannot start a second request during a load.
        if (isLoading(loadingState)) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The non-null check comes first, so the forced unwrap that fills the first placeholder
        // cannot fail; the second placeholder is the current paired-device count.
        if (maxDevices(maxDevicesState) != null) Text(tr("المسموح: {0} • المرتبط: {1}", maxDevices(maxDevicesState)!!, pairedDevices(pairedDevicesState).size))
        // Shown only after successState becomes true; later blocks check the same flag to hide the
        // choices and the countdown once pairing has finished.
        if (isSuccess(successState)) {
            Text(
                tr("تم ربط الجهاز بنجاح"),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.testTag("menu-pair-success")
            )
        }
        // A single choice needs no picker, so the chips appear only when there are two or more and
        // pairing has not yet succeeded.
        if (choices(choicesState).size > 1 && !isSuccess(successState)) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Only the first three choices become chips; any further entries are never shown.
                // A chip is marked selected when its text equals selectedChoiceState.
                choices(choicesState).take(3).forEach { choice ->
                    SelectionChip(
                        selectedChoice(selectedChoiceState) == choice,
                        {
                            // Picking a chip passes the scope, bridge, pairing key and nearly
                            // every state holder to selectChoice, which may change the limit, the
                            // device list, the selection, the QR code and the error text.
                            selectChoice(choice, scope, selectedChoiceState, maxDevicesState, pairedDevicesState, selectedDeviceIdState, bridge, context, loadingState, errorState, qrState, qrBitmapState, successState, pairingKey, keyState)
                        },
                        { Text(choice) },
                        enabled = !isLoading(loadingState)
                    )
                }
            }
        }
        // The limit panel appears only when no QR code is active, nothing is loading, a limit is
        // known and the paired count has reached it. For example, a limit of 2 with 2 paired
        // devices shows the panel, but 1 paired device does not.
        if (pairingQr(qrState) == null && !isLoading(loadingState) && maxDevices(maxDevicesState) != null && pairedDevices(pairedDevicesState).size >= maxDevices(maxDevicesState)!!) {
            Text(
                tr("اكتمل حد الأجهزة. اختر جهازًا لفك ارتباطه ومتابعة الربط:"),
                color = MaterialTheme.colorScheme.primary
            )
            // Used when the count is above the limit: with a limit of 2 and 3 paired devices, the
            // message asks for 3 − 2 = 1 device to be removed first.
            if (pairedDevices(pairedDevicesState).size > maxDevices(maxDevicesState)!!) {
                Text(
                    tr("عدد الأجهزة الحالي أعلى من الحد الجديد. افصل {0} من الأجهزة من الإعدادات أولًا، ثم يمكنك متابعة الربط. تُحفظ الطلبات السابقة.", pairedDevices(pairedDevicesState).size - maxDevices(maxDevicesState)!!),
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Each device JSONObject must carry an "id"; getString throws JSONException when it is
            // missing. Tapping either the row or its radio button stores that id as the device to
            // replace.
            pairedDevices(pairedDevicesState).forEach { device ->
                Row(modifier = Modifier.fillMaxWidth().clickable { setSelectedDeviceId(selectedDeviceIdState, device.getString("id")) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = selectedDeviceId(selectedDeviceIdState) == device.getString("id"), onClick = { setSelectedDeviceId(selectedDeviceIdState, device.getString("id")) })
                    Column(Modifier.weight(1f)) {
                        // optString returns an empty string when "name" or "mode" is absent, so a
                        // device without them shows blank text and the mode label that
                        // deviceModeLabel gives for "".
                        Text(device.optString("name"), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(deviceModeLabel(device.optString("mode")), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Text(tr("الجهاز المطفأ يبقى محسوبًا. طلبات الجهاز السابق لا تُحذف."), style = MaterialTheme.typography.bodySmall)
            // The review button needs a chosen device and a count no higher than the limit. With
            // limit 2 and 3 paired, 3 <= 2 is false, so it stays disabled even after a selection.
            // Pressing it only sets showReviewState to true.
            Button(onClick = { setShowReview(showReviewState, true) }, enabled = selectedDeviceId(selectedDeviceIdState) != null && pairedDevices(pairedDevicesState).size <= maxDevices(maxDevicesState)!!, modifier = Modifier.fillMaxWidth().testTag("menu-review-replacement")) { Text(tr("مراجعة فك الارتباط والربط")) }
        }
        // The QR image is drawn whenever a bitmap is held, even after success. It is kept square
        // and at most 280 dp wide and high.
        qrBitmap(qrBitmapState)?.let { image ->
            Image(
                bitmap = image,
                contentDescription = tr("رمز ربط المنيو المؤقت"),
                modifier = Modifier
                    .sizeIn(maxWidth = 280.dp, maxHeight = 280.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .testTag("menu-pair-qr")
            )
        }
        // The countdown, address, PIN and replacement note need both an unfinished pairing and a
        // non-null MenuPairingQr token.
        if (!isSuccess(successState)) {
            pairingQr(qrState)?.let { token ->
                Text(
                    text = if (remainingSeconds(remainingSecondsState) > 0) {
                        tr("صالح {0} ثانية • يستخدم مرة واحدة", remainingSeconds(remainingSecondsState))
                    } else {
                        tr("انتهى الرمز؛ أنشئ رمزًا جديدًا")
                    },
                    color = if (remainingSeconds(remainingSecondsState) > 0) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                )
                // The token's address is shown in small type, with its PIN below it in the larger
                // title style, alongside the QR image.
                Text(token.address, style = MaterialTheme.typography.bodySmall)
                Text(token.pin, style = MaterialTheme.typography.titleLarge)
                // The note appears only while a device is selected for replacement, which ties the
                // countdown to the replace flow from the limit panel.
                if (selectedDeviceId(selectedDeviceIdState) != null) {
                    Text(
                        tr("يفصل الجهاز المحدد فقط بعد إكمال الجديد للاقتران. إذا ألغيت الآن لا يُفصل الجهاز القديم."),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The regenerate button appears only when the count is exactly zero, and it is
                // disabled during loading. newPairingAction receives the selected device id and
                // the chosen choice along with the QR states.
                if (remainingSeconds(remainingSecondsState) == 0) {
                    OutlinedButton(
                        onClick = {
                            newPairingAction(scope, selectedDeviceIdState, bridge, context, loadingState, errorState, qrState, qrBitmapState, successState, pairingKey, keyState, selectedChoiceState)
                        },
                        enabled = !isLoading(loadingState)
                    ) { Text(tr("إنشاء رمز جديد")) }
                }
            }
        }
        // A blank or whitespace-only errorState counts as no error, so nothing is shown.
        if (errorMessage(errorState).isNotBlank()) {
            Text(
                errorMessage(errorState),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("menu-pair-error")
            )
        }
        // The cancel button needs a non-blank error and no load in progress; dismissErrorAction
        // then gets the choice, selection, QR and key states to reset or reload.
        if (errorMessage(errorState).isNotBlank() && !isLoading(loadingState)) {
            TextButton(onClick = { dismissErrorAction(scope, context, choicesState, selectedChoiceState, selectedDeviceIdState, bridge, loadingState, errorState, qrState, qrBitmapState, successState, pairingKey, keyState) }) { Text(tr("إلغاء")) }
        }
    }
}
