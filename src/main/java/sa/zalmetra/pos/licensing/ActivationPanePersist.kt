/*
 * Runs three steps in a fixed order. If `manager.activate` throws, the exception propagates, and
 * neither the receipt nor the backup is attempted.
 */
package sa.zalmetra.pos.licensing

import kotlin.jvm.internal.Ref

/**
 * Activates the license, then records the receipt and saves the backup on a
 * best-effort basis; failures are flagged in [receiptFailed] and [backupFailed].
 * Returns [OnlineActivation.lastVerifiedAt].
 */
internal class ActivationPanePersist(
    private val manager: ActivationManager,
    private val value: String,
    private val service: OnlineActivation,
    private val receiptFailed: Ref.BooleanRef,
    private val saveExternalCopyOverride: (() -> Unit)?,
    private val fileBackup: LicenseFileBackup,
    private val backupFailed: Ref.BooleanRef,
) {
    suspend operator fun invoke(): Long {
        manager.activate(value)
        runCatching { service.recordApplied() }
            .onFailure { receiptFailed.element = true }
        // `invoke()` returns a non-null Unit, so `fileBackup` is used only when no override is
        // supplied. The override therefore replaces the configured backup rather than adding to
        // it.
        runCatching { saveExternalCopyOverride?.invoke() ?: fileBackup.saveIfConfigured() }
            .onFailure { backupFailed.element = true }
        // This is read last, after the receipt attempt.
        return service.lastVerifiedAt()
    }
}
