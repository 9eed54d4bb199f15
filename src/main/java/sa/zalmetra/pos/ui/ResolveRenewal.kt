/*
 * Records a renewal-not-done decision with the note, clears the note only after that succeeds, and
 * returns confirmation text.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

internal suspend fun resolveRenewal(issuance: FiscalIssuance, note: MutableState<String>): String {
    issuance.resolveRenewalNotDone(note.value)
    note.value = ""
    return tr("سُجّل القرار؛ الشهادة الحالية مستخدمة")
}
