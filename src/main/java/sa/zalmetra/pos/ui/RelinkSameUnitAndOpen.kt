/*
 * Relinks the same unit with the entered note, then clears the note, opens linking and returns
 * prompt text.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

internal suspend fun relinkSameUnitAndOpen(
    issuance: FiscalIssuance,
    note: MutableState<String>,
    context: Context,
    userId: String,
): String {
    // If relinkSameUnit throws, the note is kept and linking is not opened.
    issuance.relinkSameUnit(note.value)
    note.value = ""
    renewalOpenLinking(context, userId)
    return tr("أكمل ربط نفس الوحدة بـ OTP جديد")
}
