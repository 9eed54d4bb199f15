/*
 * Sends an online activation request built from the form's current field values and reports the
 * outcome through shared Compose state: the stored request, the drafting flag, a user message and
 * the busy flag.
 */
package sa.zalmetra.pos.licensing

import androidx.compose.runtime.MutableState

internal suspend fun submitActivationRequest(
    service: OnlineActivation,
    purpose: String,
    business: MutableState<String>,
    contact: MutableState<String>,
    phone: MutableState<String>,
    selected: MutableState<List<String>>,
    request: MutableState<OnlineActivation.RequestState?>,
    drafting: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Selected features are joined into one string only when purpose is "features"; for
        // example ["a", "b"] becomes "a، b". Any other purpose sends an empty string.
        request.value =
            service.submit(
                business.value,
                contact.value,
                phone.value,
                purpose,
                if (purpose == "features") selected.value.joinToString("، ") else "",
            )
        // Drafting ends only after a successful submit, so on failure the form stays editable with
        // its input intact.
        drafting.value = false
        message.value = "تم إرسال الطلب إلى المالك"
    } catch (error: Exception) {
        message.value = "تعذر إرسال الطلب؛ تحقق من الاتصال أو راجع الطلب السابق. ترخيصك الحالي محفوظ."
    } finally {
        // busy is reset whether submit succeeds or throws.
        busy.value = false
    }
}
