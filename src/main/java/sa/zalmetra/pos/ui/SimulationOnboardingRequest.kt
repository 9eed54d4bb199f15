/*
 * Checks development access for the user, then starts the onboarding activity by class name with
 * the user id under the "user" extra.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalModeRepository

/**
 * فتح شاشة "تجهيز المحاكاة وربط الاعتماد".
 *
 * يتحقق أولاً من صلاحية التطوير عبر `requireDevelopmentAccess`، ثم يُقلع
 * نشاط الربط بالاسم (`className`). تُعرض رسالة الخطأ عند الفشل فقط.
 */
internal suspend fun requestSimulationOnboarding(
    repository: FiscalModeRepository,
    userId: String,
    context: Context,
    messageState: MutableState<String?>
) {
    // Exceptions from both the check and startActivity are caught here; messageState is written
    // only on failure, so success keeps any earlier message.
    runCatching {
        // The check runs first, so the activity is never started when it throws.
        repository.requireDevelopmentAccess(userId)
        context.startActivity(
            Intent().setClassName(
                context,
                "sa.zalmetra.pos.zatca.SimulationOnboardingActivity"
            ).putExtra("user", userId)
        )
    }.onFailure { failure ->
        messageState.value = failure.message
    }
}
