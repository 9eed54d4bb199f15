/*
 * Holds the state of the point-of-sale screen: the signed-in user, the order type, a queue of
 * one-off UI events and any payment waiting for review. The management state merges observed
 * management data with that review, so a pending review shows up as a flag in one state object.
 * Two throwing guards, requireUser and authorize, stop an operation outright. Two boolean guards,
 * ensureOpenShift and ensurePermission, instead report the problem through the event channel.
 * Factory builds the model from the same dependencies.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.backup.ProductsCopyService
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.TaxConfigEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.reporting.ClosingReportService
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val operations: OperationsRepository,
    private val invoicePrinter: InvoicePrinter,
    private val backupService: BackupService,
    private val closingReportService: ClosingReportService,
    private val fiscalIssuance: FiscalIssuance? = null,
    productsCopyService: ProductsCopyService? = null
) : ViewModel() {
    /**
     * A null value means no session. requireUser then throws, and ensureOpenShift finds no
     * matching shift.
     */
    val activeUser = MutableStateFlow<UserEntity?>(null)
    val orderType = MutableStateFlow(ORDER_DINE_IN)
    /**
     * Buffered, so events can be queued before anything collects them. trySend returns a failure
     * result once the buffer is full.
     */
    internal val eventChannel = Channel<PosEvent>(Channel.BUFFERED)
    /**
     * A pending payment is held here while it awaits review. A non-null review value is what sets
     * paymentReviewRequired.
     */
    data class PaymentReview(
        val payments: List<PaymentDraft>,
        val internalApproved: Boolean,
        val items: List<CartItem>,
        val userId: String?,
        val orderType: String,
        val customerId: String?,
        val dining: String,
        val source: String?,
        val claim: String,
        val redeemed: Long,
        val cardReceiptOnly: Boolean = false,
        val confirmAfterElapsedMs: Long = 0L
        )
    private val review = MutableStateFlow<PaymentReview?>(null)

    /**
     * Re-emits when either source changes. Because of WhileSubscribed(5_000), the value is only
     * kept fresh while a collector is active or within 5 seconds after the last one leaves. Before
     * that it stays the empty ManagementUiState default, and ensureOpenShift reads it from there.
     */
    private val managementState: StateFlow<ManagementUiState> = combine(operations.observeManagement(), review) { data, pending ->
        data.copy(paymentReviewRequired = pending != null)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ManagementUiState()
    )

    /**
     * The permission check runs first, so a user without USERS permission fails before the
     * repository is called. The active user's id goes along as the acting user.
     */
    fun resetUserPassword(userId: String, password: String) = launchOperation(tr("\u062a\u0645 \u062a\u063a\u064a\u064a\u0631 \u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631")) {
        authorize(AppPermission.USERS)
        operations.resetUserPassword(userId, password.toCharArray(), requireUser().id)
    }

    /**
     * checkNotNull throws IllegalStateException with the translated message when no user is signed
     * in.
     */
    private fun requireUser(): UserEntity = checkNotNull(activeUser.value) { tr("\u0627\u0646\u062a\u0647\u062a \u062c\u0644\u0633\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645") }

    private fun authorize(permission: AppPermission) {
        // Throws IllegalStateException, with permission.label filling the {0} placeholder.
        check(hasPermission(permission)) { tr("\u0644\u064a\u0633 \u0644\u062f\u064a\u0643 \u0635\u0644\u0627\u062d\u064a\u0629: {0}", permission.label) }
    }

    private fun ensureOpenShift(): Boolean {
        // The status match is exact. For example, active user u1 with a shift (u1, "OPEN") passes.
        // If u1 has only (u1, "CLOSED"), the check fails and OpenShiftRequired is emitted.
        val ok = managementState.value.shifts.any { it.userId == activeUser.value?.id && it.status == "OPEN" }
        if (!ok) eventChannel.trySend(PosEvent.OpenShiftRequired)
        return ok
    }

    private fun ensurePermission(permission: AppPermission): Boolean {
        if (hasPermission(permission)) return true
        // Uses send inside a coroutine, which suspends if the buffer is full, unlike trySend in
        // ensureOpenShift. false returns before the message is delivered.
        viewModelScope.launch { eventChannel.send(PosEvent.Message(tr("\u0644\u064a\u0633 \u0644\u062f\u064a\u0643 \u0635\u0644\u0627\u062d\u064a\u0629: {0}", permission.label))) }
        return false
    }

    private data class SettingsBundle(
        val tax: TaxConfigEntity,
        val loyalty: LoyaltyConfigEntity,
        val company: CompanyProfileEntity,
        val report: ClosingReportConfigEntity
    )

    class Factory(
        private val repository: PosRepository,
        private val operations: OperationsRepository,
        private val invoicePrinter: InvoicePrinter,
        private val backupService: BackupService,
        private val closingReportService: ClosingReportService,
        private val fiscalIssuance: FiscalIssuance? = null,
        private val productsCopy: ProductsCopyService? = null
    ) : ViewModelProvider.Factory {
        /**
         * Always returns a PosViewModel whatever modelClass asks for. A request for another class
         * fails with ClassCastException at the caller.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PosViewModel(repository, operations, invoicePrinter, backupService, closingReportService, fiscalIssuance, productsCopy) as T
    }
}
