/*
 * Users and permissions: the list of users, a new user (username, name, numeric PIN, role and its
 * permissions), the access editor of a user (role, permissions, active) and a PIN reset.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.UserRole
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * Lists users as cards whose buttons open either the access editor or the PIN reset for that user;
 * a top button opens creation. Each dialog is driven by its own state variable and closes by
 * resetting it. UserAccessDialog serves both creation and editing and always returns six values,
 * and each caller ignores the ones it does not use. roleLabel turns a role code into its Arabic
 * label and falls back to the raw code for unknown roles.
 */
private fun roleLabel(role: String) = when (role) {
    "ADMIN" -> tr("مدير النظام")
    "MANAGER" -> tr("مشرف")
    "CASHIER" -> tr("كاشير")
    "ACCOUNTANT" -> tr("محاسب")
    "KITCHEN" -> tr("مطبخ")
    else -> role
}

@Composable
internal fun UsersPane(viewModel: PosViewModel, state: ManagementUiState) {
    var creating by remember { mutableStateOf(false) }
    var access by remember { mutableStateOf<UserEntity?>(null) }
    var resetting by remember { mutableStateOf<UserEntity?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { SettingsPrimaryButton({ creating = true }) { Text(tr("مستخدم جديد")) } }
        // Keying items by id ties each card to its user when the list reorders or changes.
        items(state.users, key = { it.id }) { user ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(user.displayName, style = MaterialTheme.typography.titleMedium)
                    // listOfNotNull drops the suspended marker for active users, so an active
                    // cashier shows as username • the cashier label, and an inactive one gets a
                    // third part.
                    Text(listOfNotNull(user.username, roleLabel(user.role), if (user.isActive) null else tr("موقوف")).joinToString(" • "))
                    SettingsActions {
                        TextButton({ access = user }) { Text(tr("الصلاحيات")) }
                        TextButton({ resetting = user }) { Text(tr("تغيير الرقم السري")) }
                    }
                }
            }
        }
    }
    // The active flag is ignored because createUser takes none, and the dialog keeps it true for
    // new users.
    if (creating) UserAccessDialog(null, { creating = false }) { username, name, pin, role, permissions, _ ->
        viewModel.createUser(username, name, pin, role, permissions); creating = false
    }
    // Username, name and PIN come back empty from an edit, because their fields are shown only for
    // a null user, so only role, permissions and the active flag are passed along.
    access?.let { user ->
        UserAccessDialog(user, { access = null }) { _, _, _, role, permissions, active ->
            viewModel.updateUserAccess(user.id, role, permissions, active); access = null
        }
    }
    resetting?.let { user ->
        var pin by remember { mutableStateOf("") }
        ScreenAlertDialog(
            onDismissRequest = { resetting = null },
            confirmButton = { SettingsPrimaryButton({ viewModel.resetUserPassword(user.id, pin); resetting = null }, enabled = pin.length >= 4) { Text(tr("حفظ")) } },
            dismissButton = { TextButton({ resetting = null }) { Text(tr("إلغاء")) } },
            title = { Text(tr("تغيير الرقم السري لـ {0}", user.displayName)) },
            text = { PinField(pin) { pin = it } },
        )
    }
}

/**
 * Keeps only digits, up to 12: typing or pasting 12a34 leaves 1234.
 */
@Composable
private fun PinField(value: String, change: (String) -> Unit) = OutlinedTextField(
    value, { change(it.filter(Char::isDigit).take(12)) }, label = { Text(tr("الرقم السري (4 أرقام على الأقل)")) }, singleLine = true,
    visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
)

/** With a null user it creates one (username, name and PIN); otherwise it edits the user's access. */
@Composable
private fun UserAccessDialog(user: UserEntity?, close: () -> Unit, save: (String, String, String, String, Set<AppPermission>, Boolean) -> Unit) {
    // These remember calls have no key, so each value is seeded when the dialog enters
    // composition, which happens each time the pane opens it.
    var username by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(user?.role ?: UserRole.CASHIER.code) }
    // An existing user starts from their current permissions; a new user starts from the cashier
    // role's defaults, matching the preset role.
    var permissions by remember { mutableStateOf(user?.let { AccessControl.permissions(it) } ?: AccessControl.permissionsForRole(UserRole.CASHIER.code)) }
    var active by remember { mutableStateOf(user?.isActive ?: true) }
    // && binds tighter than ||, so edits are always valid. Creation needs a trimmed username of at
    // least 3 characters, a non-blank name and a PIN of at least 4 digits.
    val valid = user != null || username.trim().length >= 3 && name.isNotBlank() && pin.length >= 4
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = { SettingsPrimaryButton({ save(username.trim(), name.trim(), pin, role, permissions, active) }, enabled = valid) { Text(tr("حفظ")) } },
        dismissButton = { TextButton(close) { Text(tr("إلغاء")) } },
        title = { Text(user?.displayName ?: tr("مستخدم جديد")) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Creation shows the identity and PIN fields; editing shows only the active
                // switch.
                if (user == null) {
                    OutlinedTextField(username, { username = it.take(40) }, label = { Text(tr("اسم المستخدم")) }, singleLine = true)
                    OutlinedTextField(name, { name = it.take(80) }, label = { Text(tr("اسم الموظف")) }, singleLine = true)
                    PinField(pin) { pin = it }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(tr("نشط"), Modifier.weight(1f)); Switch(active, { active = it }) }
                }
                SettingsActions {
                    UserRole.entries.forEach { item ->
                        SelectionChip(role == item.code, { role = item.code; permissions = AccessControl.permissionsForRole(item.code) }, { Text(roleLabel(item.code)) })
                    }
                }
                AppPermission.entries.forEach { permission ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Adding to or removing from a Set means rechecking a box never duplicates
                        // a permission.
                        Checkbox(permission in permissions, { permissions = if (it) permissions + permission else permissions - permission })
                        Text(permission.label)
                    }
                }
            }
        },
    )
}
