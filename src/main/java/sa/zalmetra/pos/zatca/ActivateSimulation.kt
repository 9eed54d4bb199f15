/*
 * Runs an optional activation callback after an access check and records the outcome; busy is
 * always cleared.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.runtime.MutableState

internal suspend fun runActivation(
    checkAccess: suspend () -> Unit, activate: (suspend () -> Unit)?,
    activated: MutableState<Boolean>, message: MutableState<String>, busy: MutableState<Boolean> ) {
    // A null activate makes requireNotNull throw, which the catch turns into the error message.
    try { checkAccess(); requireNotNull(activate)(); activated.value = true
        message.value = "تم التفعيل. الفواتير التالية تصدر ضريبية." }
    catch (error: Exception) { message.value = error.message ?: "تعذر التفعيل" }
    finally { busy.value = false }
}
