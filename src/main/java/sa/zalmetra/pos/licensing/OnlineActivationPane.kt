/*
 * Shows a card that either follows up an existing online request or collects a new one, chosen by
 * requestState and requestMode. Submitting calls activation.submit in a coroutine and stores the
 * result, which switches the card to the follow-up view. There, activation.check passes an
 * approved license string to onLicense and sets the status message. While a call runs, loading disables every
 * input and is reported through onBusy. purpose sets the button label, whether feature checkboxes
 * appear, and whether the pane opens on the form.
 */
package sa.zalmetra.pos.licensing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import kotlinx.coroutines.launch
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

@Composable
fun OnlineActivationPane(
    manager: ActivationManager, onBusy: (Boolean) -> Unit = {}, onLicense: (String) -> Unit,
    serviceOverride: OnlineActivation? = null, purpose: String = "activation",
) {
    val context = LocalContext.current
    // The service is rebuilt only when manager changes; serviceOverride takes its place when
    // given, and otherwise the application context is passed in.
    val activation = remember(manager) { serviceOverride ?: OnlineActivation(context.applicationContext, manager) }
    // May start as null when the service holds no request; it is remembered but not saved, so it
    // is read again from activation.state() after recreation.
    var requestState by remember { mutableStateOf(activation.state()) }
    // Saveable form fields are prefilled from the stored request, or empty when there is none.
    var businessState by rememberSaveable { mutableStateOf(requestState?.business ?: "") }
    var contactState by rememberSaveable { mutableStateOf(requestState?.contact ?: "") }
    var phoneState by rememberSaveable { mutableStateOf(requestState?.phone ?: "") }
    var featuresState by rememberSaveable { mutableStateOf(listOf<String>()) }
    // Any purpose other than "activation" opens on the form even when a stored request exists.
    var requestMode by rememberSaveable { mutableStateOf(purpose != "activation") }
    var loading by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // SideEffect runs after every recomposition, so onBusy always sees the current loading value;
    // onDispose clears it once when the pane leaves composition.
    val scope = rememberCoroutineScope(); SideEffect { onBusy(loading) }; DisposableEffect(Unit) { onDispose { onBusy(false) } }
    OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(4.dp), verticalArrangement=Arrangement.spacedBy(4.dp), horizontalAlignment=Alignment.Start) {
    // The follow-up view appears only when a request exists and requestMode is false; otherwise
    // run shows the form.
    requestState?.takeUnless { requestMode }?.let { request ->
        Text(tr("طلب التفعيل: {0}", request.reference), style=MaterialTheme.typography.titleMedium)
        Text("0500000000")
        // URL-encoding the text as UTF-8 keeps the Arabic text and reference intact in the query;
        // it is recomputed only when the reference changes.
        val whatsappUrl = remember(request.reference) { "https://wa.me/966500000000?text=" + URLEncoder.encode("أرغب بتفعيل SMCO، رقم الطلب: ${request.reference}", "UTF-8") }
        Text(tr("طلبك لدى المالك؛ اضغط التحقق بعد اعتماده."))
        // startActivity throws when no app handles the intent; runCatching turns that into a shown
        // message.
        TextButton({runCatching{context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl)))}.onFailure{message=tr("تعذر فتح واتساب؛ استخدم الرقم أو رمز QR")}}) { Text(tr("فتح واتساب للإرسال")) }
        TextButton({ (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("SMCO request", request.reference)) }) { Text(tr("نسخ رقم الطلب")) }
        // An approved license goes to onLicense, the request's status is shown, and an exception's
        // message is shown; loading resets after every outcome.
        ScreenButton({ loading=true; scope.launch {
            runCatching { activation.check { licenseOnMain(onLicense, it) } }.onSuccess { status -> message=status }.onFailure { error -> message=error.message.orEmpty() }
            loading=false
        } }, enabled=!loading) { Text(tr("تحقق من الاعتماد")) }
        // requestState is kept, so the button near the end can return to this request.
        TextButton({ requestMode = true; message = "يمكن إرسال طلب جديد؛ ترخيصك الحالي لم يتغير" }, enabled=!loading) { Text(tr("طلب جديد")) }
    } ?: run { BoxWithConstraints { val fieldBusiness = @Composable { modifier: Modifier -> OutlinedTextField(businessState,{businessState=it.take(120)},modifier,enabled=!loading,label={Text(tr("الجهة / المنشأة"))},singleLine=true) }
        val fieldContact = @Composable { modifier: Modifier -> OutlinedTextField(contactState,{contactState=it.take(100)},modifier,enabled=!loading,label={Text(tr("المسؤول"))},singleLine=true) }
        // Keeps only digits and '+', capped at 16 characters; "+966 50-12" becomes "+9665012".
        val fieldPhone = @Composable { modifier: Modifier -> OutlinedTextField(phoneState,{phoneState=it.filter { c -> c in '0'..'9' || c == '+' }.take(16)},modifier,enabled=!loading,label={Text(tr("رقم الواتساب"))},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Phone),singleLine=true) }
        // From 420dp up, the three fields share one row equally; narrower widths pair business and
        // contact, and the phone field takes its own line.
        if (maxWidth >= 420.dp) Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) { fieldBusiness(Modifier.weight(1f)); fieldContact(Modifier.weight(1f)); fieldPhone(Modifier.weight(1f)) }
        else Column(verticalArrangement=Arrangement.spacedBy(4.dp)) { Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) { fieldBusiness(Modifier.weight(1f)); fieldContact(Modifier.weight(1f)) }; fieldPhone(Modifier.fillMaxWidth()) } }
    // Features are laid out two per row; featuresState stores the feature names, adding or
    // removing one on each toggle.
    if (purpose == "features") { Text(tr("اختر المميزات المطلوبة"), style=MaterialTheme.typography.titleMedium); listOf("ربط الضريبة للإنتاج","المنيو والأجهزة المرتبطة","إشعارات تلجرام","SMCO متابعة").chunked(2).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.Top) { row.forEach { feature -> Row(Modifier.weight(1f), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.CenterVertically) { Checkbox(featuresState.contains(feature),{checked -> featuresState=if(checked) featuresState+feature else featuresState-feature},enabled=!loading); Text(tr(feature),Modifier.weight(1f),style=MaterialTheme.typography.bodySmall) } } } } }
    Row(verticalAlignment=Alignment.Top) { Checkbox(agreed,{agreed=it},enabled=!loading); Text(tr("أوافق على إرسال بيانات التواصل والجهاز وإصداراته إلى SMCO لمتابعة الطلب."),style=MaterialTheme.typography.bodySmall) }
    ScreenButton({ loading=true; scope.launch {
        // Business and contact are trimmed, the phone is sent as filtered, and featuresState stays
        // empty unless purpose is "features".
        runCatching { activation.submit(businessState.trim(), contactState.trim(), phoneState, purpose, featuresState.joinToString("، ")) }
            .onSuccess { request -> requestState = request; requestMode = false; message = if (purpose == "features") "تم إرسال طلب المميزات" else "تم إرسال الطلب"; loading = false }
            .onFailure { error -> message = error.message.orEmpty(); loading = false }
    } }, enabled=!loading&&agreed&&(purpose != "features" || featuresState.isNotEmpty())&&businessState.trim().length>=2&&contactState.trim().length>=2&&phoneState.length>=7) { Text(tr(when(purpose){"renewal"->"إرسال طلب التجديد";"features"->"إرسال طلب المميزات";else->"إرسال طلب التفعيل"})) } }
    if (requestMode && requestState != null) TextButton({ requestMode = false }, enabled=!loading) { Text(tr("متابعة الطلب الحالي")) }
    // Every message passes through tr, including raw error text.
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth()); if (message.isNotBlank()) Text(tr(message),style=MaterialTheme.typography.bodySmall) } } }
