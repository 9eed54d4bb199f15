/*
 * Turns a FiscalMonitorSnapshot and the current time, both in milliseconds, into an ordered list
 * of FiscalAlert records, each with a key, a severity of INFO, WARNING or CRITICAL, and a
 * localized message. evaluate walks the snapshot section by section: pending-invoice age, paused
 * retries, unit state, unknown or rejected submissions, failure runs, credential refusals and
 * certificate expiry. Keys embed document ids, thresholds or timestamps, so the same condition at
 * the same step always yields the same key. The object holds no mutable state; everything comes in
 * through the arguments.
 */
package sa.zalmetra.pos.zatca

import sa.zalmetra.shared.tr

// ══════════════════════════════════════════════════════════════════════════════
//  قواعد الإنذار التشغيلي للفوترة الإلكترونية.
// ══════════════════════════════════════════════════════════════════════════════

object FiscalAlertRules {

    const val HOUR = 3_600_000L
    const val DAY = 86_400_000L
    /**
     * 24 hours in milliseconds, the same value as DAY.
     */
    const val REPORTING_DEADLINE = 86_400_000L

    /** عتبات إنذار الإبلاغ بالساعات: معلومة ثم تحذير ثم حرج داخل مهلة الـ24 ساعة. */
    val STEPS = listOf(6 to "INFO", 12 to "WARNING", 20 to "CRITICAL")
    /**
     * Sorted ascending because the certificate check takes the first step that still covers the
     * remaining time.
     */
    val CERT_STEPS = listOf(1, 3, 7, 15, 30)   // أيام قبل نهاية الشهادة

    /**
     * The comparison is >=, so a run of exactly three failures already raises the alert.
     */
    const val FAILURE_RUN = 3          // إنذار حرج عند هذا العدد من إخفاقات متتالية منذ آخر نجاح

    /**
     * Alerts are appended in section order, so the list order is fixed by the code and not by
     * severity.
     */
    fun evaluate(s: FiscalMonitorSnapshot, now: Long): List<FiscalAlert> = buildList {

        // 1) عمر أقدم فاتورة غير مُبلَّغة — عتبات 6/12/20 ساعة + حرج عند 24 ساعة.
        s.oldestPending?.let { oldest ->
            val age = now - oldest.issuedAtUtc
            // The overdue branch is tested first, so the oldest pending invoice raises only one
            // alert, never a step alert alongside it.
            when {
                age >= DAY -> add(FiscalAlert(
                    "overdue-${oldest.documentId}", "CRITICAL",
                    tr("فاتورة لم تُبلَغّ منذ أكثر من 24 ساعة (مهلة الإبلاغ). أعد الاتصال بالإنترنت وأرسل المعلّق فورًا؛ إن تعذر الإبلاغ فأبلغ الهيئة عبر وسيلتها الرسمية واحتفظ بما يثبت المحاولات.")))
                else -> {
                    // Reversed so the highest reached threshold wins. An age of 13 hours checks
                    // 20, then 12, then 6, and picks 12 for a WARNING with key "pending-12-<id>".
                    // An age of 5 hours matches nothing.
                    val step = STEPS.asReversed().firstOrNull { age >= it.first * HOUR }
                    if (step != null) {
                        add(FiscalAlert(
                            "pending-${step.first}-${oldest.documentId}", step.second,
                            tr("أقدم فاتورة غير مبلّغة عمرها {0} ساعة؛ مهلة الإبلاغ 24 ساعة. تأكد من اتصال الجهاز بالإنترنت.",
                                age / HOUR)))
                    }
                }
            }
        }

        // 2) إيقاف المحاولات التلقائية.
        if (s.queue.retryPaused > 0) {
            add(FiscalAlert(
                "retry-paused", "CRITICAL",
                tr("توقفت المحاولات التلقائية لعدد {0} من المستندات؛ يراجع المدير الاتصال ورد الهيئة ويعتمد متابعة نفس المستند من الفوترة الإلكترونية.",
                    s.queue.retryPaused)))
        }

        // 3) وحدة غير مربوطة على هذا الجهاز.
        if (s.unitMissing) {
            add(FiscalAlert(
                "unit-missing", "CRITICAL",
                tr("وحدة الفوترة غير مربوطة على هذا الجهاز؛ لا تصدر فواتير ضريبية جديدة حتى تُربط وحدة جديدة بـ OTP جديد من الفوترة الإلكترونية.")))
        }

        // 3ب) تجديد شهادة الوحدة بنتيجة مجهولة.
        if (s.renewalUnknown) {
            add(FiscalAlert(
                "renewal-unknown", "CRITICAL",
                tr("نتيجة تجديد شهادة الوحدة مجهولة؛ الفواتير الضريبية الجديدة متوقفة. تحقق من بوابة فاتورة ثم سجّل القرار من الفوترة الإلكترونية.")))
        }

        // 4) وحدة غير جاهزة للإصدار (غير مكتملة أو شهادة تحتاج تجديد) — لا تصدر فواتير/مرتجعات ضريبية.
        if (s.unitNotReady && !s.unitMissing) {   // لا تكرار مع إنذار الوحدة غير المربوطة أعلاه
            add(FiscalAlert(
                "unit-not-ready", "CRITICAL",
                tr("وحدة الفوترة على هذا الجهاز غير جاهزة (تجهيز غير مكتمل أو شهادة تحتاج تجديد)؛ لا تصدر فواتير أو مرتجعات ضريبية جديدة حتى تُعالج.")))
        }

        // 4ب) مستندات من جهاز سابق لم تُبلَّغ قبل تغيير الجهاز.
        if (s.retiredUnreported > 0) {
            // The count is part of the key, so a different number of unreported documents produces
            // a new key.
            add(FiscalAlert(
                "retired-unreported-${s.retiredUnreported}", "CRITICAL",
                tr("{0} فاتورة من الجهاز السابق لم تُبلَغّ قبل تغيير الجهاز ولا يمكن إرسالها من هنا؛ تابعها مع الهيئة عبر وسيلتها الرسمية. قائمتها في الفوترة الإلكترونية.",
                    s.retiredUnreported)))
        }

        // 4ج) فاتورة ضريبية قياسية معلّقة بانتظار التخليص.
        s.oldestPendingStandard?.let { standard ->
            add(FiscalAlert(
                "standard-${standard.documentId}", "CRITICAL",
                tr("فاتورة ضريبية قياسية لم تُخلَصّ بعد؛ لا تُسلَمّ للعميل قبل التخليص.")))
        }

        // 5) نتائج إرسال مجهولة أو مرفوضة.
        s.problems.forEach { problem ->
            when (problem.state) {
                "UNKNOWN" -> add(FiscalAlert(
                    "unknown-${problem.documentId}", "CRITICAL",
                    tr("نتيجة إرسال مجهولة للمستند رقم {0} توقف الطابور. تحقق من بوابة فاتورة ثم سجّل المراجعة. لا تُصدر فاتورة بديلة.",
                        problem.icv)))
                "REJECTED" -> add(FiscalAlert(
                    "rejected-${problem.documentId}", "WARNING",
                    tr("رفضت الهيئة المستند رقم {0}: {1}", problem.icv, firstIssue(problem.issuesJson))))
            }
        }

        // 6) إخفاقات متتالية منذ آخر نجاح — المفتاح يتضمن وقت آخر نجاح.
        if (s.failuresSinceSuccess >= FAILURE_RUN) {
            // Uses 0 when there has never been a success. The key then stays the same while the
            // count grows, and changes only after a new success.
            add(FiscalAlert(
                "failures-${s.lastSuccessAtUtc ?: 0L}", "CRITICAL",
                tr("تعذر الإرسال {0} مرات متتالية منذ آخر نجاح؛ راجع الاتصال وإعدادات الوحدة.",
                    s.failuresSinceSuccess)))
        }

        // 7) فشل مصادقة الوحدة (بيانات الدخول) — آخر إخفاق بحالة 401/403: الشهادة/السر غير صالحين.
        s.lastFailure?.let { f ->
            if (f.httpStatus == 401 || f.httpStatus == 403) {
                // Looks only at the latest failure, so an older 401 or 403 followed by another
                // failure raises nothing here.
                add(FiscalAlert(
                    "credentials-${f.id}", "CRITICAL",
                    tr("رفضت الهيئة بيانات دخول الوحدة (شهادة أو سر)؛ راجع الدعم قبل أي إعادة ربط.")))
            }
        }

        // 8) انتهاء شهادة الوحدة: تنبيه عند الاقتراب من نهايتها، وإنذار حرج عند الانتهاء.
        s.certificateNotAfterUtc?.let { notAfter ->
            val left = notAfter - now
            // Sums four queue counters. Any positive total appends the same reminder to whichever
            // certificate alert is raised below.
            val unsent = s.queue.unsealed + s.queue.waiting + s.queue.unknown + s.queue.retryPaused
            val tail = if (unsent > 0) {
                tr(" توجد {0} فاتورة معلّقة؛ أرسلها قبل التجديد.", unsent)
            } else ""
            // The order matters. Expired comes first, then the last 24 hours (inclusive), then the
            // day steps. More than 30 days left raises nothing.
            when {
                left <= 0 -> add(FiscalAlert(
                    "cert-expired-$notAfter", "CRITICAL",
                    tr("انتهت شهادة وحدة الفوترة؛ الفواتير الضريبية الجديدة متوقفة. أعد ربط نفس الوحدة من الفوترة الإلكترونية. المعلّقة تبقى كما هي وتُرسل بعد الربط؛ إن تعذر إبلاغها في المهلة فاستخدم خدمة الهيئة الرسمية للإبلاغ عن الأعطال الفنية.")
                        + tail))
                left <= DAY -> add(FiscalAlert(
                    "cert-24h-$notAfter", "CRITICAL",
                    tr("عاجل: تنتهي شهادة وحدة الفوترة خلال أقل من 24 ساعة؛ جدّدها الآن.") + tail))
                else -> {
                    // Picks the smallest step that still covers the remaining time. With 10 days 1
                    // hour left, step 15 is chosen and gives a WARNING. With 2.5 days left, step 3
                    // is chosen and gives a CRITICAL.
                    val step = CERT_STEPS.firstOrNull { left <= it * DAY }
                    // The day count shown is rounded up by adding DAY - 1. So 10 days 1 hour
                    // displays as 11, and 2.5 days displays as 3.
                    if (step != null) {
                        add(FiscalAlert(
                            "cert-$step-$notAfter", if (step > 7) "WARNING" else "CRITICAL",
                            tr("تنتهي شهادة وحدة الفوترة خلال {0} يوم؛ جدّدها من الفوترة الإلكترونية.",
                                (left + DAY - 1) / DAY) + tail))
                    }
                }
            }
        }
    }

    /** مقتطف من رد الهيئة بصيغة JSON مخزّن: نأخذ أول قيمة كود/رسالة فقط. */
    private fun firstIssue(json: String): String {
        fun field(name: String): String? {
            // Finds the first "name": "value" pair anywhere in the text, at any nesting depth.
            // Only a value written in quotes matches.
            val match = Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)
            // A blank captured value counts as absent.
            return match?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
        }
        // Keeps whichever of code and message were found, joined by a bullet. If neither was
        // found, the result is empty.
        val parts = listOfNotNull(field("code"), field("message")).joinToString(" • ")
        // An empty result falls back to a fixed pointer to the report, so a rejection alert always
        // carries some text.
        return parts.ifBlank { tr("راجع تفاصيل الرد في تقرير الفوترة") }
    }
}
