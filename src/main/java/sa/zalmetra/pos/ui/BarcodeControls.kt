/*
 * Shows barcode settings and inputs for products, switched on by two flags stored in the
 * "appearance" preferences. barcodeFeatures reads those flags into Compose state and listens for
 * changes. So when BarcodeFeatureSettings writes a switch, every screen using the flags updates
 * without a restart. ProductBarcodeField shows the camera button only when its camera flag is
 * true. A scanned value is normalized first, then passed to the same change callback that typing
 * uses.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import sa.zalmetra.pos.data.BarcodeValue
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

@Composable
fun barcodeFeatures(): BarcodeFeatures {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("appearance", Context.MODE_PRIVATE) }
    // The state is rebuilt only when the preferences instance changes. Later updates arrive only
    // through the listener below, so the listener and this state must use the same preference
    // keys.
    var features by remember(preferences) { mutableStateOf(readBarcodeFeatures(preferences)) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "barcode_enabled" || key == "barcode_camera_enabled") {
                features = readBarcodeFeatures(preferences)
            }
        }
        // The effect is keyed on preferences, so the listener is registered once per preferences
        // instance. It is removed on dispose, so a screen that has left composition never writes
        // to stale state.
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return features
}

/**
 * Both flags default to false, so barcode features stay hidden until they are switched on.
 */
private fun readBarcodeFeatures(preferences: SharedPreferences) = BarcodeFeatures(
    enabled = preferences.getBoolean("barcode_enabled", false),
    camera = preferences.getBoolean("barcode_camera_enabled", false),
)

@Composable
fun BarcodeFeatureSettings() {
    val context = LocalContext.current
    val features = barcodeFeatures()
    val preferences = remember(context) { context.getSharedPreferences("appearance", Context.MODE_PRIVATE) }
    SettingsSwitchRow(
        title = tr("تفعيل الباركود للأصناف"),
        checked = features.enabled,
        onCheckedChange = { preferences.edit().putBoolean("barcode_enabled", it).apply() },
    )
    // Turning the main flag off only hides the camera switch. The stored camera flag is kept and
    // takes effect again when barcode is re-enabled.
    if (features.enabled) {
        SettingsSwitchRow(
            title = tr("تفعيل مسح الباركود بالكاميرا"),
            checked = features.camera,
            onCheckedChange = { preferences.edit().putBoolean("barcode_camera_enabled", it).apply() },
        )
        Text(
            tr("تظهر الحقول والأزرار للمستخدمين الذين تمنحهم صلاحية إدخال الباركود أو مسحه بالكاميرا."),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun ProductBarcodeCamera(enabled: Boolean = true, scanned: (String) -> Unit) {
    var scanMessage by remember { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { raw ->
            runCatching { requireNotNull(BarcodeValue.normalize(raw)) }
                .onSuccess(scanned)
                .onFailure { scanMessage = it.message.orEmpty() }
        }
    }
    IconButton(
        onClick = {
            runCatching {
                launcher.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                        .setOrientationLocked(false)
                        .setBeepEnabled(true)
                        .setPrompt(tr("وجّه الكاميرا إلى باركود الصنف")),
                )
            }.onFailure {
                // Launching can throw, for example when the camera cannot be opened. The error is
                // caught and shown in the dialog rather than crashing the screen.
                scanMessage = tr("تعذر فتح الكاميرا؛ تحقق من الإذن")
            }
        },
        modifier = Modifier.testTag("product-barcode-camera"),
        enabled = enabled,
    ) {
        Icon(Icons.Default.CameraAlt, tr("مسح الباركود بالكاميرا"))
    }
    // A blank message means no dialog. An exception with an empty message therefore shows nothing
    // at all.
    if (scanMessage.isNotBlank()) {
        ScreenAlertDialog(
            onDismissRequest = { scanMessage = "" },
            confirmButton = { TextButton(onClick = { scanMessage = "" }) { Text("حسناً") } },
            text = { Text(scanMessage) },
        )
    }
}

@Composable
fun ProductBarcodeField(
    value: String,
    change: (String) -> Unit,
    entry: Boolean,
    camera: Boolean,
    enabled: Boolean = true,
) {
    // Validity is checked again on every recomposition. Only an exception marks the text invalid;
    // a null from normalize still counts as valid here.
    val valid = runCatching { BarcodeValue.normalize(value) }.isSuccess
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth().testTag("product-barcode"),
        enabled = enabled,
        readOnly = !entry,
        singleLine = true,
        label = { Text(tr("الباركود")) },
        trailingIcon = if (camera) { { ProductBarcodeCamera(enabled = enabled, scanned = change) } } else null,
        supportingText = {
            if (!valid) Text(tr("الباركود غير صحيح أو أطول من128محرفًا"))
        },
        isError = !valid,
    )
}
