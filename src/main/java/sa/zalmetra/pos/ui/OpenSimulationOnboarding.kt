/*
 * Checks the user's development access, then opens the simulation onboarding activity by class
 * name, passing the user id as an extra.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalModeRepository

suspend fun openSimulationOnboarding(
    repository: FiscalModeRepository,
    userId: String,
    context: Context,
    message: MutableState<String?>
) {
    try {
        // If this throws, the launch below is skipped.
        repository.requireDevelopmentAccess(userId)
        context.startActivity(Intent().setClassName(context, "sa.zalmetra.pos.zatca.SimulationOnboardingActivity").putExtra("user", userId))
    } catch (error: Exception) {
        // Also catches a failed launch; busy is not touched here.
        message.value = error.message
    }
}
