/*
 * Decides menu visibility, pairing hints, device limits and request permission by combining the
 * recorded activation with the commercial status. observe caches the last status for visible and
 * pairingHint. newRequestsAllowed and continuationAllowed instead fetch a fresh status, blocking
 * the calling thread.
 */
package sa.zalmetra.pos.licensing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Publishes the commercial state and remaining trial allowance for the menu
 * and decides which menu actions are available.
 */
class MenuCommercialAccess(
  private val commercial: CommercialAccess,
  private val activation: ActivationManager,
) {
  /**
   * Volatile so the status written by observe is seen on other threads. It keeps default values
   * until observe first runs.
   */
  @Volatile private var observed = CommercialStatus()
  /**
   * Null means no trial count to show, either because a license is recorded or because the trial
   * is not eligible.
   */
  private val remaining = MutableStateFlow<Int?>(null)
  val trialRemaining: StateFlow<Int?> = remaining.asStateFlow()

  /** Records the latest status; never grants access, only publishes the trial count. */
  fun observe(status: CommercialStatus) {
    observed = status
    remaining.value = if (activation.hasRecordedLicense() || !status.trialEligible) null
      else status.remaining
  }

  /**
   * A menu grant always shows the menu. Without a recorded license, the menu shows only when the
   * last observed status was trial eligible.
   */
  fun visible(): Boolean = activation.menuGranted() ||
    (!activation.hasRecordedLicense() && observed.trialEligible)

  fun pairingHint(): Boolean = if (activation.hasRecordedLicense()) {
    activation.isActive() && activation.menuGranted()
  } else {
    observed.mode == CommercialMode.TRIAL && observed.trialEligible
  }

  /**
   * A recorded license supplies its own limit, which may be null. Without one the limit is always
   * 2.
   */
  fun deviceLimit(): Int? = if (activation.hasRecordedLicense()) {
    activation.menuDeviceLimit()
  } else {
    TRIAL_DEVICES // fixed allowance without a recorded license
  }

  fun newRequestsAllowed(): Boolean {
    // runBlocking holds the calling thread until currentStatus returns.
    val status = kotlinx.coroutines.runBlocking { commercial.currentStatus() }
    return if (activation.hasRecordedLicense()) {
      status.mode == CommercialMode.LICENSED && activation.menuGranted()
    } else {
      !activation.hasRecordedLicense() && status.trialEligible &&
        status.mode == CommercialMode.TRIAL
    }
  }

  /** With a recorded license this follows the menu grant; otherwise it needs trial eligibility. */
  fun continuationAllowed(): Boolean {
    if (activation.hasRecordedLicense()) return activation.menuGranted()
    val status = kotlinx.coroutines.runBlocking { commercial.currentStatus() }
    return !activation.hasRecordedLicense() && status.trialEligible
  }

  companion object { const val TRIAL_DEVICES = 2 }
}
