/*
 * Closes a shift and saves closing-report settings, running each in viewModelScope and sending
 * every outcome as a PosEvent.Message on the shared event channel. closeShift first checks
 * permission and records the closing through operations, then optionally prints, then delivers the
 * report, so a later print or delivery failure never undoes the saved closing.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.reporting.ClosingReportService
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val operations: OperationsRepository,
    private val invoicePrinter: InvoicePrinter,
    private val closingReportService: ClosingReportService,
    private val eventChannel: Channel<PosEvent>,
) : ViewModel() {

    fun closeShift(actualCashMinor: Long, notes: String?, actualCardMinor: Long, actualTransferMinor: Long, printReport: Boolean) {
        viewModelScope.launch {
            runCatching {
                authorize(AppPermission.SHIFTS)
                val user = requireUser()
                // The pair keeps the report with the actor's display name for the delivery step.
                operations.closeShift(user.id, actualCashMinor, notes, actualCardMinor, actualTransferMinor) to user.displayName
            }.onFailure {
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إغلاق المناوبة")))
                // Returning here means the getOrThrow below only runs on success, so it never
                // throws.
                return@launch
            }.getOrThrow().let { (report, actor) ->
                if (printReport) {
                    // A print failure is only reported as a message; delivery still runs
                    // afterwards.
                    runCatching { invoicePrinter.printClosing(report.id, false, requireUser().id) }
                        .onFailure { eventChannel.send(PosEvent.Message(tr("الإقفال محفوظ، لكن {0}", it.message))) }
                }
                runCatching { closingReportService.deliver(report, actor) }
                    .onSuccess {
                        // A non-null deliver result adds the suffix about the report being saved
                        // for sending; null gives the plain message.
                        eventChannel.send(
                            PosEvent.Message(
                                tr(
                                    "تم إغلاق المناوبة{0}",
                                    if (it != null) tr(" وحفظ التقرير للإرسال؛ راجع حالة الإرسال") else "",
                                ),
                            ),
                        )
                    }
                    .onFailure {
                        eventChannel.send(PosEvent.Message(tr("تم إغلاق المناوبة، لكن تعذر إرسال التقرير: {0}", it.message)))
                    }
            }
        }
    }

    fun updateClosingReportConfig(config: ClosingReportConfigEntity) = launchOperation(
        tr("تم حفظ إعداد تقرير الإقفال"),
    ) {
        authorize(AppPermission.REPORTS)
        // Rejects the Telegram channel or Telegram queries when the service reports Telegram
        // disabled, before anything is saved.
        if (
            !closingReportService.telegramEnabled() &&
            (config.channel == "TELEGRAM" || config.telegramQueriesEnabled)
        ) {
            throw IllegalArgumentException(
                tr("تلجرام غير متاح؛ انتهت التجربة أو لا يشمله ترخيص الجهاز"),
            )
        }
        operations.updateClosingReportConfig(config, requireUser().id)
        // Scheduling runs only after the config is saved, and only when it is enabled.
        if (config.isEnabled) closingReportService.schedulePending()
    }
}
