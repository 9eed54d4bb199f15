/*
 * Runs the dialog for adding one product: it collects names, an optional barcode, a category, a
 * purchase cost and a sale price, plus an optional photo from the gallery or camera. Gallery and
 * camera results first pass through the photo editor, and only a confirmed draft becomes the
 * product photo. Typed amounts are parsed on each recomposition into whole hundredths, and these
 * parsed values, the category check and the barcode check together enable the save buttons. Saving
 * runs in a coroutine: it copies the photo into managed storage if needed, then calls onSave or
 * onSaveWithBarcode, and either closes the dialog or clears the form for the next product.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.BarcodeValue
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.displayName
import sa.zalmetra.pos.domain.PurchaseCostInput
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException

@Composable
fun ProductEditorDialog(
    onDismiss: () -> Unit,
    onSave: suspend (String, Long, Long, String?, String?, String) -> Unit,
    categories: List<CategoryEntity> = emptyList(),
    initialCategoryId: String? = null,
    barcodeEntry: Boolean = false,
    barcodeCamera: Boolean = false,
    onSaveWithBarcode: (suspend (String, Long, Long, String?, String?, String, String?) -> Unit)? = null,
    purchaseTaxRateBasisPoints: Int = 0
) {
    // Seeded from initialCategoryId, but a seeded value does not count as picked, so save stays
    // disabled until the user confirms a choice in the picker.
    var categoryId by rememberSaveable { mutableStateOf(initialCategoryId) }
    // Set once the user has made an explicit category choice (a category or none).
    var categoryPicked by rememberSaveable { mutableStateOf(false) }
    // These three flags use remember rather than rememberSaveable, so a configuration change
    // resets the in-flight flag, the error text and the saved-and-next notice.
    var saving by remember { mutableStateOf(false) }
    var productError by remember { mutableStateOf("") }
    var saveNextProduct by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val features = barcodeFeatures()
    // Because && binds tighter than ||, camera-only entry needs both barcodeCamera and
    // features.camera; for example, barcodeEntry false, barcodeCamera true and features.camera
    // false hides the field. Nothing shows when features.enabled is false.
    val showBarcode = features.enabled && (barcodeEntry || barcodeCamera && features.camera)
    var barcode by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var nameEn by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    var cost by rememberSaveable { mutableStateOf("0") }
    var costIncludesTax by rememberSaveable { mutableStateOf(false) }
    var imageUri by rememberSaveable { mutableStateOf<String?>(null) }
    // Picked or captured image waiting in the photo editor.
    var editingPhotoUri by rememberSaveable { mutableStateOf<String?>(null) }
    // The editor is composed whenever a URI waits here. Cancelling only clears it and keeps the
    // earlier photo, while confirming replaces imageUri with the edited draft.
    editingPhotoUri?.let { uri ->
        ProductPhotoEditor(
            uri,
            { editingPhotoUri = null },
            { draft ->
                imageUri = draft
                editingPhotoUri = null
            }
        )
    }
    // Kept saveable because Uri is Parcelable, so the target survives if the activity is recreated
    // while the camera app is open.
    var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching {
                // Wrapped in runCatching because not every document provider offers persistable
                // grants. When the grant succeeds, read access outlives this session, which
                // matters because imageUri is saved state.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            editingPhotoUri = uri.toString()
        }
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) {
            // The camera wrote into the URI made before launch, so that URI, not a returned value,
            // goes to the editor.
            editingPhotoUri = pendingCameraUri?.toString()
        } else {
            pendingCameraUri = null
        }
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Only reached after the user grants permission at runtime; a denial leaves the dialog
            // unchanged.
            val captureUri = createProductImageUri(context)
            pendingCameraUri = captureUri
            cameraLauncher.launch(captureUri)
        }
    }
    // Turns the typed price into hundredths rounded half up: "12.345" becomes 1234.5 and then
    // 1235. Text that is not a number, or a result beyond the Long range (longValueExact throws),
    // gives null, which disables saving.
    val salePriceInput = runCatching {
        BigDecimal(price).multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).longValueExact()
    }.getOrNull()
    // The cost is always stored net of tax; a tax-inclusive entry is converted first.
    val netCostInput = runCatching {
        // A blank cost counts as zero, so clearing the field still leaves a valid cost of 0.
        val enteredCost = BigDecimal(cost.ifBlank { "0" })
            .multiply(BigDecimal(100))
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
        // The inclusive flag is passed only when the rate is positive, so a zero rate always uses
        // the entered cost unchanged.
        PurchaseCostInput.netCost(
            enteredCost,
            costIncludesTax && purchaseTaxRateBasisPoints > 0,
            purchaseTaxRateBasisPoints
        )
    }.getOrNull()
    // No category (null) is valid only after an explicit pick. A chosen id must match an active
    // category in the list, so a category that is missing or inactive blocks saving.
    val categoryValid = categoryPicked &&
        (categoryId == null || categories.any { category -> category.id == categoryId && category.isActive })
    // The barcode must normalise only when the field is shown; when hidden its text is ignored.
    // Both amounts must parse and be non-negative.
    val canSaveProduct = (!showBarcode || runCatching { BarcodeValue.normalize(barcode) }.isSuccess) &&
        !saving && name.isNotBlank() && categoryValid &&
        netCostInput != null && netCostInput >= 0L &&
        salePriceInput != null && salePriceInput >= 0L

    fun save(another: Boolean) {
        // Repeats the button checks so a second tap during a save, or a call while the form is
        // invalid, does nothing.
        if (saving || !canSaveProduct) return
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        saving = true
        productError = ""
        saveNextProduct = false
        scope.launch {
            try {
                // Runs on the IO dispatcher because admission reads and copies the image. With no
                // imageUri the photo is null.
                val photo = withContext(Dispatchers.IO) {
                    val uri = imageUri ?: return@withContext null
                    val source = uri.toUri()
                    // Photos already in managed storage are kept as they are.
                    if (source.scheme == "content" &&
                        (AppFiles.canonicalManagedUri(source) != null ||
                            source.legacyPhotoAttachmentPathOrNull() != null)
                    ) {
                        uri
                    } else {
                        runCatching {
                            // Copies an external image into managed storage under a fresh random
                            // name through a staging path. Any failure is rethrown as IOException,
                            // which the catch below turns into the general save-failed message.
                            ProductPhotoAdmission(
                                sourceUri = source,
                                createStagingPath = { AppFiles.createProductPhotoStagingPath(context) },
                                openReadable = { stagingPath ->
                                    AppFiles.openReadableProductPhotoUncheckedOrNull(context, stagingPath)
                                },
                                openForStaging = { AppFiles.openForStaging(context, it) },
                                rename = AppFiles::renameStaging,
                                observeCommitted = { AppFiles.observeManagedPhotoUri(context, it) },
                                cleanup = { AppFiles.cleanupStagedPhoto(context, it) }
                            ).admit("product-photo-${java.util.UUID.randomUUID()}")
                        }.getOrElse { throw IOException(it) }
                            .toString()
                    }
                }
                // The barcode variant is used only when the field is shown and the caller supplied
                // it; otherwise the barcode is dropped and onSave is called.
                if (showBarcode && onSaveWithBarcode != null) {
                    onSaveWithBarcode(
                        name.trim(), requireNotNull(netCostInput), requireNotNull(salePriceInput),
                        photo, categoryId, nameEn.trim(),
                        BarcodeValue.normalize(barcode)
                    )
                } else {
                    onSave(
                        name.trim(), requireNotNull(netCostInput), requireNotNull(salePriceInput),
                        photo, categoryId, nameEn.trim()
                    )
                }
                // Only product-specific fields are cleared. categoryPicked stays true, so the kept
                // category remains valid for the next entry.
                if (another) {
                    // Category and purchase cost stay for the next product.
                    barcode = ""
                    name = ""
                    nameEn = ""
                    price = ""
                    imageUri = null
                    pendingCameraUri = null
                    // Shows the saved notice in the form until the next save attempt clears it.
                    saveNextProduct = true
                } else {
                    onDismiss()
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation, for example when the dialog leaves
                // composition, is not shown as a save error.
                throw error
            } catch (error: Exception) {
                // The form keeps its values on failure.
                productError = if (error is IllegalArgumentException) {
                    error.message.orEmpty()
                } else {
                    tr("تعذر حفظ الصنف؛ البيانات محفوظة في النموذج، حاول مجددًا")
                }
            } finally {
                // Runs on success, on failure and on cancellation, so the controls are always
                // enabled again.
                saving = false
            }
        }
    }

    ScreenAlertDialog(
        onDismissRequest = {
            if (!saving) {
                onDismiss()
            }
        },
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    tr("يبقى القسم وسعر الشراء للصنف التالي"),
                    style = MaterialTheme.typography.bodySmall
                )
                SettingsActions {
                    // Both buttons share canSaveProduct; the only difference is the another flag,
                    // which decides whether the dialog closes.
                    SettingsPrimaryButton(
                        onClick = { save(false) },
                        modifier = Modifier.testTag("product-save"),
                        enabled = canSaveProduct
                    ) { Text(tr(if (saving) "جارٍ الحفظ" else "حفظ")) }
                    SettingsTonalButton(
                        onClick = { save(true) },
                        modifier = Modifier.testTag("product-save-another"),
                        enabled = canSaveProduct
                    ) { Text(tr("حفظ وإضافة آخر")) }
                    TextButton(
                        onClick = onDismiss,
                        enabled = !saving
                    ) { Text(tr("إلغاء")) }
                }
            }
        },
        modifier = Modifier
            .widthIn(max = 400.dp)
            .safeDrawingPadding()
            .imePadding(),
        title = { Text(tr("إضافة صنف جديد")) },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .testTag("product-entry-fields"),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Tapping the preview reopens the editor on the current photo; with no photo,
                // editingPhotoUri stays null and no editor opens.
                ProductPhotoField(imageUri, { editingPhotoUri = imageUri }, !saving)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = { pickerLauncher.launch(arrayOf("image/*")) },
                        modifier = Modifier.weight(1f),
                        enabled = !saving
                    ) { Text(tr("المعرض")) }
                    OutlinedButton(
                        onClick = {
                            if (
                                ContextCompat.checkSelfPermission(
                                    context,
                                    android.Manifest.permission.CAMERA
                                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                            ) {
                                // Permission already held: a fresh target is made and the camera
                                // starts directly, the same steps the permission callback runs
                                // after a grant.
                                val captureUri = createProductImageUri(context)
                                pendingCameraUri = captureUri
                                cameraLauncher.launch(captureUri)
                            } else {
                                cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving
                    ) { Text(tr("الكاميرا")) }
                }
                CategoryPicker(
                    categories.filter { it.isActive },
                    categoryId,
                    categoryValid,
                    !saving,
                    { selected ->
                        categoryId = selected
                        // Any selection, including none, marks the choice as explicit.
                        categoryPicked = true
                    }
                )
                // Also shown before any pick, since categoryValid is false until then.
                if (!categoryValid) {
                    Text(
                        tr("اختر القسم، أو اختر بدون قسم"),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                if (saveNextProduct) {
                    Text(
                        tr("تم حفظ الصنف؛ أضف الصنف التالي"),
                        color = positiveAccent()
                    )
                }
                if (productError.isNotEmpty()) {
                    Text(
                        productError,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.testTag("product-name"),
                    enabled = !saving,
                    label = { Text(tr("الاسم بالعربية")) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = nameEn,
                    onValueChange = { nameEn = it },
                    modifier = Modifier.testTag("product-name-en"),
                    enabled = !saving,
                    label = { Text(tr("الاسم بالإنجليزية (اختياري)")) },
                    singleLine = true
                )
                if (showBarcode) {
                    ProductBarcodeField(
                        barcode,
                        { barcode = it },
                        barcodeEntry,
                        barcodeCamera && features.camera,
                        !saving
                    )
                }
                PurchaseCostField(
                    cost,
                    { cost = it },
                    costIncludesTax,
                    { costIncludesTax = it },
                    purchaseTaxRateBasisPoints,
                    !saving
                )
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = moneyInput(it) },
                    modifier = Modifier.testTag("product-price"),
                    enabled = !saving,
                    label = { Text(tr("سعر البيع")) },
                    keyboardOptions = decimalKeyboardOptions(),
                    singleLine = true
                )
            }
        },
        properties = DialogProperties(decorFitsSystemWindows = false)
    )
}

/**
 * Targets a timestamped JPEG in a cache subdirectory and returns a content URI for it from the
 * FileProvider under the package-based authority. The file is not created here; the camera app
 * writes to it through that URI. getUriForFile throws IllegalArgumentException if no provider path
 * covers this directory.
 */
private fun createProductImageUri(context: Context): Uri {
    val directory = File(context.cacheDir, "product-camera").also(File::mkdirs)
    val file = File(directory, "product-${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}

/**
 * The category chips of the dialog, led by "no category". A chip shows as chosen only once the
 * choice is valid, so a seeded category still waits for a tap.
 */
@Composable
private fun CategoryPicker(
    categories: List<CategoryEntity>,
    selectedId: String?,
    valid: Boolean,
    enabled: Boolean,
    select: (String?) -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        item { SelectionChip(valid && selectedId == null, { select(null) }, { Text(tr("بدون قسم")) }, enabled = enabled) }
        items(categories, key = { it.id }) { category ->
            SelectionChip(valid && selectedId == category.id, { select(category.id) }, { Text(category.displayName) }, enabled = enabled)
        }
    }
}

/** The purchase cost, with the tax-inclusive switch when a purchase tax rate applies. */
@Composable
private fun PurchaseCostField(
    cost: String,
    onCost: (String) -> Unit,
    includesTax: Boolean,
    onIncludesTax: (Boolean) -> Unit,
    rateBasisPoints: Int,
    enabled: Boolean
) {
    OutlinedTextField(
        value = cost,
        onValueChange = { onCost(moneyInput(it)) },
        modifier = Modifier.testTag("product-cost"),
        enabled = enabled,
        label = { Text(tr("سعر الشراء")) },
        keyboardOptions = decimalKeyboardOptions(),
        singleLine = true
    )
    if (rateBasisPoints > 0) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("التكلفة شاملة الضريبة"), Modifier.weight(1f))
            Switch(includesTax, onIncludesTax, enabled = enabled)
        }
    }
}

@Composable
private fun positiveAccent() = MaterialTheme.colorScheme.primary
