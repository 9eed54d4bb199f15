/*
 * Renders a three-step setup checklist for the follow-up service (subscription, account
 * permission, phone pairing) from a FollowupSetupState snapshot. Each step's title, explanatory
 * text and completion flag come from three parallel lists that share one index, so their order
 * must stay aligned. A step shows a check mark when its flag is true and its number otherwise.
 * Only an unfinished step matching the state's activeStep is highlighted. The first two steps also
 * show shortcut buttons that call onActivation and onUsers, and these are disabled while busy.
 */
package sa.zalmetra.pos.followup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.companionText

/**
 * Everything shown comes from state and busy, and the two callbacks are only invoked from the step
 * buttons.
 */
@Composable
internal fun FollowupSetupGuide(
    state: FollowupSetupState,
    busy: Boolean,
    onActivation: () -> Unit,
    onUsers: () -> Unit
) {
    // The test tags here and on each row let UI tests find the guide and its steps by step number.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("followup-setup"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            companionText("ابدأ بثلاث خطوات", "Start in three steps"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // labels, details and done must each hold exactly three entries in step order, because the
        // loop below reads all three with the same index.
        val labels = listOf(
            companionText("الاشتراك", "Subscription"),
            companionText("صلاحية الحساب", "Account permission"),
            companionText("ربط الجوال", "Pair your phone")
        )
        val details = listOf(
            if (state.included) {
                companionText("الخدمة مشمولة في ترخيص هذا الجهاز.", "The service is included in this device's license.")
            } else {
                companionText("الخدمة غير مشمولة في الترخيص الحالي. تحقق من التفعيل إذا كان لديك ترخيص سبق اعتماده.", "The current license does not include this service. Check activation if you have a previously approved license.")
            },
            if (state.access) {
                companionText("حسابك مصرح له بالدخول إلى المتابعة.", "Your account has permission to access follow-up.")
            } else {
                companionText("امنح حسابك «الدخول إلى Acme متابعة» من المستخدمين والصلاحيات.", "Grant your account follow-up access in Users and permissions.")
            },
            when {
                // paired is tested before canPair, so a paired device shows the configured text
                // even when canPair is also true.
                state.paired -> companionText("ربط المتابعة مهيأ. يظهر وقت آخر نسخة مكتملة أدناه.", "Follow-up is configured. The last completed upload is shown below.")
                state.canPair -> companionText("اضغط «ربط جهاز إدارة»، وامسح QR بالجوال ثم أدخل حساب الكاشير.", "Choose Pair management device, scan the QR on your phone and sign in with your cashier account.")
                else -> companionText("بعد تجهيز الاشتراك والصلاحية، أنشئ رمز الربط من هذه الصفحة.", "After subscription and permission are ready, create a pairing code on this page.")
            }
        )
        // Completion flags in step order: with included=true, access=false and paired=false, step
        // 1 shows a check while steps 2 and 3 show their numbers.
        val done = listOf(state.included, state.access, state.paired)
        // Fixed at three iterations to match the list sizes, so adding a step means growing all
        // three lists.
        repeat(3) { index ->
            val n = index + 1
            val ready = done[index]
            // A finished step is never highlighted even if activeStep points at it: activeStep=2
            // with access=true leaves no row highlighted.
            val active = !ready && n == state.activeStep
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("followup-step-$n"),
                shape = RoundedCornerShape(14.dp),
                color = if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
                border = if (active) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        modifier = Modifier.size(30.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            if (ready) {
                                // The check icon has a null content description, so the step title
                                // and detail text below carry the meaning.
                                Icon(Icons.Outlined.Check, null, modifier = Modifier.size(19.dp), tint = MaterialTheme.colorScheme.primary)
                            } else {
                                Text(n.toString(), style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                    // weight(1f) gives the text column the remaining width, which keeps any
                    // shortcut button at the row's end.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(labels[index], style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text(details[index], style = MaterialTheme.typography.bodySmall)
                    }
                    // Only the first two steps have a shortcut action.
                    val action = when (n) {
                        1 -> onActivation
                        2 -> onUsers
                        else -> null
                    }
                    if (action != null) {
                        // Disabled while busy so a shortcut cannot start during an ongoing
                        // operation, and the 48dp minimum height keeps the touch target usable.
                        TextButton(
                            onClick = action,
                            enabled = !busy,
                            modifier = Modifier.heightIn(min = 48.dp).testTag("followup-step-action-$n"),
                            content = {
                                Text(
                                    companionText(
                                        if (n == 1) "الاشتراك" else "الصلاحيات",
                                        if (n == 1) "Subscription" else "Permissions"
                                    )
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
