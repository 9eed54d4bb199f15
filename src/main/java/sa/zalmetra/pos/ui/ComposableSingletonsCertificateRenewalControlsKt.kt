/*
 * Holds fixed composable content for the simulation certificate renewal controls: an OTP hint, two
 * action labels, a cancel label, and a confirmation title and body. Each value is created once and
 * shared, and none reads outside state, so each is registered untracked.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import sa.zalmetra.shared.tr

// Shared, capture-free composable lambdas used by the certificate renewal controls.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CertificateRenewalControlsKt` {

    /**
     * This text-only slot asks for a new six-digit simulation OTP.
     */
    internal val `lambda$2109801037`: Function2<Composer, Int, Unit> = composableLambdaInstance(2109801037, false, @Composable {
        Text(tr("OTP جديد للمحاكاة •6أرقام"))
    }) as Function2<Composer, Int, Unit>

    /**
     * Takes a RowScope receiver and ignores it, which matches the RowScope content slot that
     * Material3 buttons declare.
     */
    internal val `lambda$_671921813`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-671921813, false, @Composable { _: RowScope ->
        Text(tr("اختبار تجديد شهادة المحاكاة"))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1323835035`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1323835035, false, @Composable { _: RowScope ->
        Text(tr("تأكيد تجديد المحاكاة"))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1884499288`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1884499288, false, @Composable { _: RowScope ->
        Text(tr("إلغاء"))
    }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$754361773`: Function2<Composer, Int, Unit> = composableLambdaInstance(754361773, false, @Composable {
        Text(tr("تجديد شهادة المحاكاة؟"))
    }) as Function2<Composer, Int, Unit>

    /**
     * The confirmation body warns that the previous certificate may be revoked while the unit ID,
     * invoice sequence and documents are kept, and that production is not contacted.
     */
    internal val `lambda$926775854`: Function2<Composer, Int, Unit> = composableLambdaInstance(926775854, false, @Composable {
        Text(tr("سيُطلب تجديد شهادة وحدة الاختبار لدى المحاكاة وقد تُلغى شهادتها السابقة. يبقى معرف الوحدة وتسلسل الفواتير والمستندات محفوظًا. لا اتصال بالإنتاج."))
    }) as Function2<Composer, Int, Unit>
}
