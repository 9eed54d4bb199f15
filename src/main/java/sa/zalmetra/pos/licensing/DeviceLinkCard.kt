/*
 * Shows a card that lets the user get a short device code and share it, either by copying it or by
 * scanning a QR image. While no code exists, the user can copy the full request identifier
 * instead. Local state holds the code, a busy flag and a status message. The code starts from
 * service.deviceLinkCode(), and while it is null a button calls registerDeviceLink() in a
 * coroutine to fill it. Busy changes are mirrored to the caller through onBusy, and the card
 * reports false again when it leaves composition.
 */
package sa.zalmetra.pos.licensing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import sa.zalmetra.license.DeviceLinkCode
import sa.zalmetra.shared.tr

@Composable
fun DeviceLinkCard(
	manager: ActivationManager,
	service: OnlineActivation,
	enabled: Boolean,
	onBusy: (Boolean) -> Unit
) {
	val context = LocalContext.current
	val scope = rememberCoroutineScope()
	// remember computes this once, so recomposition does not ask the service again; a new value
	// only arrives through the button below.
	var code by remember { mutableStateOf(service.deviceLinkCode()) }
	var busy by remember { mutableStateOf(false) }
	var message by remember { mutableStateOf("") }
	// Stops the parent from being left busy if the card is removed mid-request; the remembered
	// scope is cancelled then as well.
	DisposableEffect(Unit) { onDispose { onBusy(false) } }
	// Puts the value on the system clipboard and replaces any earlier error text with a
	// confirmation.
	fun copy(value: String) {
		context.getSystemService(ClipboardManager::class.java)
			.setPrimaryClip(ClipData.newPlainText("SMCO device", value))
		message = tr("تم نسخ رمز الجهاز")
	}
	OutlinedCard(Modifier.fillMaxWidth()) {
		Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
			Text(tr("رمز جهازك"), style = MaterialTheme.typography.titleMedium)
			// A local copy is needed because the delegated code property cannot be smart-cast to
			// non-null.
			val current = code
			if (current == null) {
				Text(
					tr("عند الضغط نرسل معرّف الجهاز إلى SMCO لإنشاء رمز مختصر. لا يُرسل طلب تفعيل."),
					style = MaterialTheme.typography.bodySmall
				)
				// Disabled while busy, so a second tap cannot start a parallel registration.
				Button(
					onClick = {
						busy = true
						onBusy(true)
						scope.launch {
							try {
								code = service.registerDeviceLink()
								message = ""
							} catch (error: CancellationException) {
								// Rethrown so that cancellation, such as the card leaving
								// composition, is not shown as a connection error.
								throw error
							} catch (error: Exception) {
								message = tr("تعذر إظهار الرمز؛ تحقق من الاتصال، أو استخدم المعرّف الكامل")
							} finally {
								// Runs after success, failure or cancellation, so the busy flag
								// and the parent's flag are always cleared.
								busy = false
								onBusy(false)
							}
						}
					},
					enabled = enabled && !busy,
					modifier = Modifier.fillMaxWidth()
				) { Text(tr("إظهار رمز الجهاز")) }
			} else {
				Row(
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.spacedBy(12.dp)
				) {
					Column(
						Modifier.weight(1f),
						horizontalAlignment = Alignment.CenterHorizontally
					) {
						// Forces left-to-right so the formatted code keeps its character order
						// inside a right-to-left layout.
						CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
							Text(
								DeviceLinkCode.format(current),
								fontSize = 32.sp,
								style = MaterialTheme.typography.headlineMedium
							)
						}
						TextButton(
							onClick = { copy(current) },
							enabled = enabled && !busy
						) { Text(tr("نسخ الرمز")) }
					}
					// QR payload is the short code itself, not the full request data.
					val qr = remember(current) {
						// Encoded at 240 by 240 pixels and drawn at 88 dp; being keyed on current,
						// it is rebuilt only when the code changes.
						BarcodeEncoder().encodeBitmap(
							current,
							BarcodeFormat.QR_CODE,
							240,
							240
						).asImageBitmap()
					}
					Image(
						bitmap = qr,
						contentDescription = tr("QR لرمز الجهاز"),
						modifier = Modifier.size(88.dp)
					)
				}
			}
			// The full identifier is offered only while no short code exists, as the fallback that
			// the error message suggests.
			if (current == null) {
				TextButton(
					onClick = { copy(manager.request) },
					enabled = enabled && !busy
				) { Text(tr("نسخ المعرّف الكامل")) }
			}
			if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
			// A blank message hides this line; a successful registration clears it.
			if (message.isNotBlank()) {
				Text(message, style = MaterialTheme.typography.bodySmall)
			}
		}
	}
}
