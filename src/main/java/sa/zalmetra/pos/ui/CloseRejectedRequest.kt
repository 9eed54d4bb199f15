/*
 * Closes a rejected request by recording renewal-not-done with the note; the note clears only if
 * that call returns normally.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

internal suspend fun closeRejectedRequest(issuance: FiscalIssuance, note: MutableState<String>): String {
    issuance.resolveRenewalNotDone(note.value)
    note.value = ""
    return tr("أُغلق الطلب المرفوض؛ الشهادة الحالية مستخدمة")
}
