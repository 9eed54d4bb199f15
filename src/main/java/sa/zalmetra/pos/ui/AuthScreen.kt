/*
 * Renders the point-of-sale sign-in flow in Compose: a first-run screen that creates an admin PIN
 * when there are no users, otherwise a card for picking an active employee and entering a numeric
 * PIN. The last chosen username and the auto-login choice are read from and written to the private
 * "login" SharedPreferences. Credentials and recovery actions are never checked here; they are
 * handed to the caller's callbacks, while this code only filters input and enables buttons. Both
 * screens keep their PIN fields digits only, and the password recovery dialog appears on top of
 * the login card when a user is chosen for reset.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.core.content.edit
import sa.zalmetra.pos.R
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.ScreenDropdownMenu
import sa.zalmetra.shared.tr

/**
 * Shows the login card, or the first-run admin screen when the user list is empty and a setupAdmin
 * callback exists. The caller owns authentication: login receives the raw username and PIN,
 * isLoading disables input and shows a spinner, and error is shown as given. The help button and
 * recovery dialog appear only when both recoveryRequest and recoveryReset are non-null. When
 * switching is true, a heading is added, the auto-login checkbox is hidden and preferences are
 * left unchanged on submit.
 */
@Composable
fun AuthScreen(
    login: (String, String) -> Unit,
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    users: List<UserEntity> = emptyList(),
    switching: Boolean = false,
    error: String? = null,
    recoveryRequest: (suspend (String) -> String)? = null,
    recoveryReset: (suspend (String, String, String) -> Unit)? = null,
    setupAdmin: ((String) -> Unit)? = null
) {
    // Returning early means none of the login state below is created while the setup screen is
    // shown.
    if (users.isEmpty() && setupAdmin != null) {
        InitialAdminScreen(save = setupAdmin, busy = isLoading, modifier = modifier)
        return
    }

    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // remember keeps one preferences handle across recompositions instead of looking it up on
    // every frame.
    val loginPreferences = remember { context.getSharedPreferences("login", Context.MODE_PRIVATE) }
    // Read once per composition; a missing key gives an empty string, which leaves the field blank
    // and skips the auto-focus below.
    val rememberedIdentity = remember {
        loginPreferences.getString("remembered_identity", "").orEmpty()
    }
    var identity by remember { mutableStateOf(rememberedIdentity) }
    var password by remember { mutableStateOf("") }
    var userMenuOpen by remember { mutableStateOf(false) }
    var passwordReset by remember { mutableStateOf<String?>(null) }
    // Only active users can be picked, shown in the selector or sent to recovery.
    val activeUsers = users.filter(UserEntity::isActive)
    val activeKeys = activeUsers.map { user -> user.id }
    // Keyed on the active user ids, so it runs at start and again whenever that set changes. If
    // the current identity is not an active username, it falls back to the first active user, or
    // to empty if none are active. For example, a remembered "ali" with active users sara and omar
    // becomes "sara".
    LaunchedEffect(activeKeys) {
        val selected = activeUsers.firstOrNull { user -> user.username == identity }
        if (selected == null) identity = activeUsers.firstOrNull()?.username.orEmpty()
    }
    // Initial value comes from the last non-switching submit and is saved again only when the
    // login button is pressed.
    var autoLogin by remember { mutableStateOf(loginPreferences.getBoolean("auto_login", false)) }
    val passwordFocus = remember { FocusRequester() }
    // Runs once. Moves focus to the PIN field when a username was remembered, so a returning user
    // can type the PIN straight away.
    LaunchedEffect(Unit) {
        if (rememberedIdentity.isNotBlank()) passwordFocus.requestFocus()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.smco_logo),
                    contentDescription = tr("شعار SMCO"),
                    modifier = Modifier.size(88.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    "SMCO POS",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )

                // The button stores the id of the selected active user, which opens the recovery
                // dialog below. If identity matches no active user the id is null and nothing
                // opens.
                if (recoveryRequest != null && recoveryReset != null) {
                    IconButton(
                        onClick = {
                            passwordReset = activeUsers.firstOrNull { it.username == identity }?.id
                            keyboard?.hide()
                            focus.clearFocus()
                        },
                        enabled = !isLoading && identity.isNotBlank()
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.HelpOutline,
                            contentDescription = tr("نسيت كلمة المرور")
                        )
                    }
                }

                // Names the language it switches to; the two leading spaces put a gap after the
                // icon.
                OutlinedButton(onClick = { AppLanguage.toggle(context) }) {
                    Icon(Icons.Outlined.Translate, null, modifier = Modifier.size(18.dp))
                    Text(if (AppLanguage.english) "  العربية" else "  English")
                }
                if (switching) {
                    Text(tr("تبديل المستخدم"), style = MaterialTheme.typography.titleMedium)
                }
                Box(modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(
                        onClick = { userMenuOpen = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The button content lays out as a row, so the weight pushes the expand
                        // icon to the far edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(tr("اختيار الموظف"), style = MaterialTheme.typography.labelSmall)
                            // Shows "displayName (username)" for the selected active user, or a
                            // dash when identity is empty or matches nobody.
                            Text(
                                activeUsers.firstOrNull { it.username == identity }
                                    ?.let { "${it.displayName} (${it.username})" }
                                    ?: "—"
                            )
                        }
                        Icon(Icons.Outlined.ExpandMore, contentDescription = tr("تبديل المستخدم"))
                    }
                    ScreenDropdownMenu(
                        expanded = userMenuOpen,
                        onDismissRequest = { userMenuOpen = false }
                    ) {
                        // Choosing a user clears the PIN so digits typed for one employee are not
                        // sent for another.
                        activeUsers.forEach { user ->
                            DropdownMenuItem(
                                text = { Text("${user.displayName} (${user.username})") },
                                onClick = {
                                    identity = user.username
                                    password = ""
                                    userMenuOpen = false
                                }
                            )
                        }
                    }
                }
                // The filter keeps only characters that digitToIntOrNull accepts, so "12a3"
                // becomes "123". Unicode decimal digits such as Arabic-Indic ones are turned into
                // ASCII digits. No length cap is applied to this field.
                OutlinedTextField(
                    value = password,
                    onValueChange = { value ->
                        password = value.mapNotNull(Char::digitToIntOrNull).joinToString("")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(passwordFocus),
                    label = { Text(tr("الرقم السري")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = pinKeyboardOptions(),
                    singleLine = true
                )

                // Auto-login is only offered outside user switching, matching the preference write
                // in the submit handler.
                if (!switching) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Checkbox(
                            checked = autoLogin,
                            onCheckedChange = { checked -> autoLogin = checked }
                        )
                        Text(tr("تسجيل دخول تلقائي على هذا الجهاز"))
                    }
                }
                error?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
                // On submit the preferences are written first (trimmed username and checkbox
                // state, only when not switching), then the keyboard and focus are dropped, then
                // login is called with the untrimmed identity. The button needs a non-blank
                // identity and at least 4 PIN digits, and it stays off while loading.
                ScreenButton(
                    onClick = {
                        if (!switching) {
                            loginPreferences.edit {
                                putBoolean("auto_login", autoLogin)
                                putString("remembered_identity", identity.trim())
                            }
                        }
                        keyboard?.hide()
                        focus.clearFocus()
                        login(identity, password)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !isLoading && identity.isNotBlank() && password.length >= 4
                ) {
                    // The spinner replaces the label while the caller reports a login in progress.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(22.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(tr("دخول"))
                    }
                }
                Spacer(Modifier.height(2.dp))
            }
        }
    }

    // The dialog is placed after the card so it draws above it. Its dismiss callback clears both
    // the reset target and the typed PIN.
    passwordReset?.let { userId ->
        if (recoveryRequest != null && recoveryReset != null) {
            PasswordRecoveryDialog(userId, recoveryRequest, recoveryReset) {
                passwordReset = null
                password = ""
            }
        }
    }
}

/**
 * First-run screen that collects a new PIN twice and hands it to save once both entries match.
 * Both fields go through digits(), so they hold at most 12 digits. The submit button needs at
 * least 4 digits, equal entries and busy false, so a valid PIN has 4 to 12 digits. Both fields are
 * cleared as soon as save is called, whatever the caller then does with the PIN.
 */
@Composable
private fun InitialAdminScreen(
    save: (String) -> Unit,
    busy: Boolean,
    modifier: Modifier
) {
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painterResource(R.drawable.smco_logo),
                    contentDescription = "SMCO",
                    modifier = Modifier.size(88.dp)
                )
                Text(tr("أهلًا بك في SMCO"), style = MaterialTheme.typography.headlineSmall)
                Text(tr("نظام نقاط البيع"), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                Text(
                    tr("أنشئ حسابك وابدأ إدارة مبيعاتك بسهولة"),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.digits() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("الرقم السري")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = pinKeyboardOptions(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = it.digits() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("تأكيد الرقم السري")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = pinKeyboardOptions(),
                    singleLine = true
                )
                // The mismatch message waits until something has been typed in the confirm field,
                // so it does not show on an empty form.
                if (confirm.isNotEmpty() && confirm != password) {
                    Text(tr("الرقمان غير متطابقين"), color = MaterialTheme.colorScheme.error)
                }
                Text(tr("\u0627\u062e\u062a\u0631 \u0631\u0642\u0645\u064b\u0627 \u0633\u0631\u064a\u064b\u0627 \u0645\u0646 4 \u0625\u0644\u0649 12 \u0631\u0642\u0645\u064b\u0627"), style = MaterialTheme.typography.bodySmall)
                // Hides the keyboard, passes the PIN to save, then resets both fields. For
                // example, "1234" typed in both fields enables the button, while "1234" and "123"
                // keep it off.
                ScreenButton(
                    onClick = {
                        keyboard?.hide()
                        save(password)
                        password = ""
                        confirm = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && password.length >= 4 && password == confirm
                ) {
                    Text(tr("إنشاء الحساب"))
                }
            }
        }
    }
}

/**
 * Keeps only digit characters, rewrites each one as its numeric value and keeps the first 12. For
 * example, "98a7x" gives "987", and a 15-digit paste keeps its first 12 digits.
 */
private fun String.digits() = mapNotNull(Char::digitToIntOrNull)
    .joinToString("") { number -> number.toString() }
    .take(12)
