/*
 * Runs refunds and user administration for the point-of-sale screen. Each action runs in
 * viewModelScope, checks a permission first, calls a repository, and reports the outcome as a
 * message on the shared event channel. A refund publishes the reloaded sale into selectedSale and
 * may print a credit note and schedule a fiscal dispatch. An access change also updates activeUser
 * when it targets the signed-in user.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.SaleDetails
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.printing.PrintResult
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val operations: OperationsRepository,
    private val invoicePrinter: InvoicePrinter,
    private val activeUser: MutableStateFlow<UserEntity?>,
    private val selectedSale: MutableStateFlow<SaleDetails?>,
    private val eventChannel: Channel<PosEvent>,
) : ViewModel() {

    fun refundInvoice(invoiceId: String) {
        viewModelScope.launch {
            // The permission check, refund and reload share one runCatching, so an exception at
            // any step skips the later steps and goes to onFailure. The details are read only
            // after the refund call returns.
            runCatching {
                authorize(AppPermission.REFUND)
                repository.refundSale(invoiceId, requireUser().id)
                repository.saleDetails(invoiceId)
            }.onSuccess { details ->
                selectedSale.value = details
                eventChannel.send(PosEvent.Message(tr("تم تنفيذ المرتجع وإعادة المخزون")))
                // Credit-note printing and fiscal dispatch run only when the fiscal mode is
                // anything other than NORMAL. Errors in this block never reach onFailure, because
                // onSuccess runs outside the runCatching.
                if (details.invoice.fiscalMode != "NORMAL") {
                    val printResult = runCatching { invoicePrinter.printCreditNote(invoiceId, requireUser().id) }
                    // A thrown error or any failed print job counts as a failed credit-note print.
                    if (printResult.isFailure ||
                        printResult.getOrNull().orEmpty().any { it is PrintResult.Failure }
                    ) {
                        eventChannel.send(PosEvent.Message(tr("صدر الإشعار الدائن وتعذرت طباعته")))
                    }
                    val fiscalIssuance = getFiscalIssuance()
                    if (fiscalIssuance != null) {
                        runCatching {
                            val status = fiscalIssuance.status()
                            // Dispatch is scheduled only when the status mode is PHASE_TWO. A
                            // throw from status or scheduleDispatch is absorbed by the enclosing
                            // runCatching, and no message is sent for it.
                            if (status.mode == "PHASE_TWO") {
                                fiscalIssuance.scheduleDispatch()
                            }
                        }
                    }
                }
            }.onFailure {
                // Falls back to a generic translated message when the exception carries no
                // message.
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إكمال العملية")))
            }
        }
    }

    fun createUser(
        username: String,
        displayName: String,
        password: String,
        role: String,
        permissions: Set<AppPermission>,
    ) {
        // authorize runs before operations.createUser inside the same block, so if authorize
        // throws, no user is created.
        launchOperation(tr("تم إنشاء المستخدم")) {
            authorize(AppPermission.USERS)
            operations.createUser(
                username,
                displayName,
                password.toCharArray(),
                role,
                permissions,
                requireUser().id,
            )
        }
    }

    fun updateUserAccess(
        userId: String,
        role: String,
        permissions: Set<AppPermission>,
        isActive: Boolean,
    ) {
        launchOperation(tr("تم تحديث الصلاحيات")) {
            authorize(AppPermission.USERS)
            operations.updateUserAccess(userId, role, permissions, isActive, requireUser().id)
            // Keep the signed-in user in step when their own access was changed.
            activeUser.value?.takeIf { it.id == userId }?.let { user ->
                activeUser.value = user.copy(
                    role = role,
                    permissions = AccessControl.serialize(permissions),
                    isActive = isActive,
                )
            }
        }
    }

}
