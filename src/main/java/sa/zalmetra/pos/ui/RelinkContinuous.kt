/*
 * Relinks the same unit with the note, clears the note, opens linking for the user and returns
 * prompt text.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

internal suspend fun relinkContinuous(
    issuance: FiscalIssuance,
    note: MutableState<String>,
    context: Context,
    userId: String,
): String {
    // A throw here skips both clearing the note and opening linking.
    issuance.relinkSameUnit(note.value)
    note.value = ""
    renewalOpenLinking(context, userId)
    return tr("أكمل ربط نفس الوحدة بـ OTP جديد؛ التسلسل مستمر")
}
