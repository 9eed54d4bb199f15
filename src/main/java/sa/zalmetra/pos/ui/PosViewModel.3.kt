/*
 * Keeps the point-of-sale state that the UI observes: the signed-in user, a busy flag for sign-in,
 * the cart and the selected customer. configureSavedSession must run first with a Context, because
 * it sets up preferences and offline password recovery and starts the one-time restore of a saved
 * login. Later actions check the user through requireUser, authorize or AccessControl, and storage
 * work runs on the IO dispatcher inside viewModelScope.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.reporting.SalesReportLine
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.OfflinePasswordRecovery
import sa.zalmetra.pos.security.SavedSession
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    val operations: OperationsRepository,
) : ViewModel() {
    /**
     * Null means nobody is signed in, and the saved-session restore and switchUser are the shown
     * writers.
     */
    val activeUser = MutableStateFlow<UserEntity?>(null)
    /**
     * Stays true while a restore or a user switch is running, and switchUser ignores new calls
     * until it is false again.
     */
    val authenticating = MutableStateFlow(false)
    val cart = MutableStateFlow<List<CartItem>>(emptyList())
    private val selectedCustomerId = MutableStateFlow<String?>(null)
    private var savedSession: SavedSession? = null
    private var barcodePreferences: SharedPreferences? = null
    private var passwordRecovery: OfflinePasswordRecovery? = null

    /**
     * The selection is cleared only when this customer is both archived and currently selected, so
     * archiving another customer keeps the current choice.
     */
    fun editCustomer(id: String, name: String, mobile: String?, archive: Boolean) = launchOperation(tr("تم حفظ بيانات العميل")) {
        authorize(AppPermission.PARTNERS)
        operations.editCustomer(id, name, mobile, archive, requireUser().id)
        if (archive && selectedCustomerId.value == id) selectCustomer(null)
    }

    fun hasPermission(permission: AppPermission): Boolean = AccessControl.has(activeUser.value, permission)

    suspend fun salesReportLines(ids: Set<String>): List<SalesReportLine> {
        val userId = requireUser().id
        // The lines are loaded off the main thread for the user id captured when the call started.
        val lines = withContext(Dispatchers.IO) { repository.salesReportLines(ids, userId) }
        // The active user must not have changed while the lines were loading.
        check(requireUser().id == userId)
        return lines
    }

    suspend fun authorizeReportExport() {
        repository.requireReportExportAccess(requireNotNull(activeUser.value).id)
    }

    internal fun configureBarcodeControls(context: Context) {
        barcodePreferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    }

    fun configureSavedSession(context: Context) {
        configureBarcodeControls(context.applicationContext)
        val appContainer = (context.applicationContext as SmcoPosApplication).container
        passwordRecovery = OfflinePasswordRecovery(appContainer.database, appContainer.activation.request)
        // A repeat call refreshes preferences and recovery but never restores the stored login a
        // second time.
        if (savedSession != null) return
        // The flag is raised before the coroutine starts, so switchUser is refused while the
        // restore is pending.
        val session = SavedSession(context.applicationContext).also { savedSession = it }; authenticating.value = true
        viewModelScope.launch {
            val credentials = withContext(Dispatchers.IO) { session.load() }
            // A stored login that restoreSession rejects is cleared from storage, and the flag
            // drops to false whether credentials were found or not.
            if (credentials == null) authenticating.value = false else { activeUser.value = operations.restoreSession(credentials.first, credentials.second); if (activeUser.value == null) session.clear(); authenticating.value = false }
        }
    }

    fun switchUser(identity: String, password: String, failed: (String) -> Unit, completed: () -> Unit) {
        // This check-and-set refuses a second switch while another switch or a restore is still
        // running.
        if (authenticating.value) return; authenticating.value = true
        viewModelScope.launch {
            try {
                try {
                    // A null result reports bad credentials, while a thrown exception reaches the
                    // catch below and reports a general failure.
                    val user = operations.authenticate(identity, password.toCharArray()) ?: run { failed(tr("بيانات الدخول غير صحيحة")); return@launch }
                    // A non-empty cart can only be handed to a user who has SELL permission.
                    if (cart.value.isNotEmpty() && !AccessControl.has(user, AppPermission.SELL)) { failed(tr("المستخدم لا يملك صلاحية البيع")); return@launch }
                    activeUser.value = user
                    // Saving is best effort: if it throws, the stored session is cleared and the
                    // switch still completes.
                    runCatching { withContext(Dispatchers.IO) { savedSession?.save(user) } }.onFailure { savedSession?.clear() }
                    completed()
                } catch (e: Exception) {
                    failed(tr("تعذر تبديل المستخدم"))
                }
            } finally { authenticating.value = false }
        }
    }

}
