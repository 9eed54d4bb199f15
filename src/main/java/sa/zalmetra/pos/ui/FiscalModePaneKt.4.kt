/*
 * Shows a card that moves the device to phase-two invoicing, guarded by a readiness check and a
 * confirmation dialog. On first composition a coroutine compares the repository's unit to link
 * with the stored config and sets a prepared flag. Until that flag is true, a warning notice shows
 * and the upgrade button stays disabled. Confirming the dialog closes it and runs
 * repository.upgradeToPhaseTwo(userId) in the composition's coroutine scope, keeping any exception
 * message in an error state shown under the button. The device environment, read once, picks the
 * wording of the button and the dialog.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

@Composable
private fun PhaseTwoUpgradeCard(
    repository: FiscalModeRepository,
    userId: String,
) {
    val context = LocalContext.current
    val activation = (context.applicationContext as SmcoPosApplication).container.activation
    val scope = rememberCoroutineScope()
    // Holds the message of the last failed upgrade; a successful call sets it back to null because
    // exceptionOrNull returns null then.
    var error by remember { mutableStateOf<String?>(null) }
    // Starts false, so the button stays disabled until the check below has finished and passed.
    var prepared by remember { mutableStateOf(false) }
    // Ready when the unit to link differs from the configured unit id; any failure counts as not ready.
    LaunchedEffect(Unit) {
        // With a Unit key this runs once per entry into composition, not on recomposition; first()
        // takes only the config's current value, so later config changes do not re-run the check.
        // Example: unitToLink returns "A" and the config is null, so "A" != null and the card is
        // ready.
        val ok = runCatching {
            val linkUnit = repository.unitToLink()
            val cfg = repository.getConfig().first()
            linkUnit != cfg?.unitId
        }.getOrDefault(false)
        prepared = ok
    }
    var dialogOpen by remember { mutableStateOf(false) }
    // Remembered, so DeviceEnvironment.get runs once per composition instance; a later environment
    // change shows only after the card leaves and re-enters composition.
    val environment by remember { mutableStateOf<ZatcaEnvironment>(DeviceEnvironment.get(context)) }
    val isNowProduction = environment == ZatcaEnvironment.PRODUCTION

    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = tr("رفع الجهاز للإنتاج"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = tr(
                    "تُسجَّل الأجهزة في بيئة المحاكاة أولاً (للتجربة). عند جاهزيتك لإصدار فواتير " +
                        "حقيقية معتمدة من هيئة الزكاة والضريبة، ارفع الجهاز مرّة واحدة — يُخزَّن بصمته " +
                        "العتادية وX.509 على السيرفر، وتنتقل كل الفواتير لاحقاً لبيئة الإنتاج المعتمدة.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // The warning also shows while the check is still pending, because prepared is false
            // until the effect assigns it.
            if (!prepared) {
                SectionNotice(
                    text = tr("قبل الرفع لبيئة الإنتاج: فعّل الوحدة الضريبية أولاً في قسم \"الهيئة العامة للزكاة والضريبة والجمارك\" أعلاه (أو تأكّد من ضبطها على رقم قصير ٥-٧ أرقام في النموذج III.1-2 لدى TASS، كما في §13.10)."),
                    tone = SectionNoticeTone.Warning,
                )
            }

            SettingsPrimaryButton(
                onClick = { dialogOpen = true },
                enabled = prepared,
            ) {
                // Only the label depends on the environment; both labels open the same dialog and
                // lead to the same repository call.
                Text(if (isNowProduction) tr("رفع هذا الجهاز للإنتاج") else tr("رفع للإنتاج الرسمي (يتطلب شهادة Production من الهيئة)"))
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }

    if (dialogOpen) {
        ScreenAlertDialog(
            onDismissRequest = { dialogOpen = false },
            confirmButton = {
                SettingsPrimaryButton(
                    onClick = {
                        dialogOpen = false
                        scope.launch {
                            // Runs after the dialog has already closed, so a failure appears only
                            // through the error text in the card; an exception without a message
                            // leaves error null.
                            error = runCatching { repository.upgradeToPhaseTwo(userId) }.exceptionOrNull()?.message
                        }
                    },
                ) {
                    Text("تأكيد")
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }) {
                    Text(tr("إلغاء"))
                }
            },
            title = { Text(tr("تأكيد الرفع")) },
            text = {
                Text(
                    if (isNowProduction) {
                        // Both dialog texts warn that the step is final; they differ only in where
                        // signed invoices are sent, production or simulation.
                        tr("من الآن تُوقَّع كل فاتورة وتُرسل للهيئة وهي رسمية ونهائية. فواتير المرحلة " +
                            "الأولى تبقى كما هي. لا رجوع عن هذه الخطوة.")
                    } else {
                        tr("من الآن تُوقَّع كل فاتورة وتُرسل لبيئة المحاكاة للتجربة. فواتير المرحلة " +
                            "الأولى تبقى كما هي. لا رجوع عن هذه الخطوة.")
                    },
                )
            },
        )
    }
}
