/*
 * Holds the fixed text content for a fiscal mode screen as private top-level composable lambdas,
 * each showing one Arabic literal passed through tr inside a Material3 Text. Each lambda is built
 * once when the file's top-level values are set up, so callers pass the same instance on every
 * recomposition instead of building a new one each time. The two lambda shapes match the two kinds
 * of Material3 slot they are meant for.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

private val simulationLabel: @Composable () -> Unit = { Text(tr("محاكاة • للتجربة")) }

private val actualLinkLabel: @Composable () -> Unit = { Text(tr("ربط فعلي مع الهيئة")) }

private val legalNameLabel: @Composable () -> Unit = { Text(tr("اسم منشأتك القانوني")) }

private val taxNumberLabel: @Composable () -> Unit = { Text(tr("الرقم الضريبي")) }

private val addressLabel: @Composable () -> Unit = { Text(tr("عنوان منشأتك")) }

private val additionalIdLabel: @Composable () -> Unit = { Text(tr("معرف المنشأة الإضافي — مثل السجل التجاري")) }

/**
 * The `RowScope` receiver matches the content parameter of Material3 buttons, which lay out their
 * content in a Row, so this can be passed straight into a button's trailing lambda.
 */
private val saveSetupOnlyButton: @Composable RowScope.() -> Unit = { Text(tr("حفظ التجهيز فقط")) }

private val checkSavedDataButton: @Composable RowScope.() -> Unit = { Text(tr("فحص جاهزية البيانات المحفوظة")) }

private val finalActivateButton: @Composable RowScope.() -> Unit = { Text(tr("تفعيل نهائي")) }

private val cancelTextButton: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

private val confirmActivationLabel: @Composable () -> Unit = { Text(tr("تأكيد التفعيل")) }

private val deleteSimulationDataButton: @Composable RowScope.() -> Unit = { Text(tr("حذف بيانات المحاكاة")) }

private val deleteAndRestartButton: @Composable RowScope.() -> Unit = { Text(tr("حذف وإعادة التشغيل")) }

/**
 * It has the same text as cancelTextButton, but it is a separate instance, so each dialog that
 * uses it has its own value.
 */
private val cancelTextButton2: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

private val confirmDeleteLabel: @Composable () -> Unit = { Text(tr("تأكيد الحذف النهائي")) }

/**
 * It repeats simulationLabel's text. Keeping it as a separate value means changing one does not
 * change the other's screen.
 */
private val simulationLabel2: @Composable () -> Unit = { Text(tr("محاكاة • للتجربة")) }

private val actualLinkLabel2: @Composable () -> Unit = { Text(tr("ربط فعلي مع الهيئة")) }

private val deviceChangeReasonLabel: @Composable () -> Unit = { Text(tr("سبب تغيير الجهاز")) }

private val startNewUnitButton: @Composable RowScope.() -> Unit = { Text(tr("بدء وحدة جديدة لهذا الجهاز")) }

private val confirmButton: @Composable RowScope.() -> Unit = { Text(tr("تأكيد")) }

private val cancelTextButton3: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

private val newUnitQuestionLabel: @Composable () -> Unit = { Text(tr("وحدة جديدة لهذا الجهاز؟")) }

private val previousUnitArchivedNote: @Composable () -> Unit = { Text(tr("\u062a\u064f\u0633\u062c\u064e\u0651\u0644 وحدة الجهاز السابق أرشيفًا نهائيًا في هذه القاعدة، ولا يمكن التراجع. بعدها افتح «تجهيز ... CSR وOTP» واربط الوحدة الجديدة بـ OTP جديد.")) }

private val simulationLabel3: @Composable () -> Unit = { Text(tr("محاكاة • للتجربة")) }

private val actualLinkLabel3: @Composable () -> Unit = { Text(tr("ربط فعلي مع الهيئة")) }

private val prepareStageTwoButton: @Composable RowScope.() -> Unit = { Text(tr("تجهيز الانتقال للمرحلة الثانية")) }

private val checkTransitionReadyButton: @Composable RowScope.() -> Unit = { Text(tr("فحص جاهزية الانتقال")) }

private val activateStageTwoButton: @Composable RowScope.() -> Unit = { Text(tr("تفعيل المرحلة الثانية")) }

private val finalActivateButton2: @Composable RowScope.() -> Unit = { Text(tr("تفعيل نهائي")) }

private val cancelTextButton4: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

private val activateStageTwoQuestionLabel: @Composable () -> Unit = { Text(tr("تفعيل المرحلة الثانية؟")) }

private val foundInPortalLabel: @Composable () -> Unit = { Text(tr("ما وجدته في البوابة")) }

private val renewalNotDoneButton: @Composable RowScope.() -> Unit = { Text(tr("التجديد لم يتم • متابعة بالشهادة الحالية")) }

private val previousCertRevokedButton: @Composable RowScope.() -> Unit = { Text(tr("الشهادة السابقة أُلغيت • إعادة ربط نفس الوحدة")) }

private val noteLabel: @Composable () -> Unit = { Text(tr("ملاحظة")) }

private val closeRejectedRequestButton: @Composable RowScope.() -> Unit = { Text(tr("إغلاق الطلب المرفوض")) }

private val relinkReasonLabel: @Composable () -> Unit = { Text(tr("سبب إعادة الربط")) }

private val relinkSameUnitButton: @Composable RowScope.() -> Unit = { Text(tr("إعادة ربط نفس الوحدة")) }

/**
 * Like every lambda here, it has no parameters and reads no state, so it always shows the same
 * text no matter where it is used.
 */
private val continueUnitSetupButton: @Composable RowScope.() -> Unit = { Text(tr("متابعة تجهيز الوحدة")) }
