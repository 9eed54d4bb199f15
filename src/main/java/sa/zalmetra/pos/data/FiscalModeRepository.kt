/*
 * Guards the lifecycle of the fiscal invoicing config row: preparing seller data, checking
 * readiness, activating a mode, reserving a unit for a phase-one to phase-two upgrade, and
 * replacing a phase-two unit. Each mutating method runs in one Room transaction and calls
 * writeGuard and then the admin check before it reads the config, so the checks and the writes see
 * the same state. readiness collects messages, and requestActivation turns a non-empty list into
 * an exception. preparePhaseTwoUpgrade must run before a phase-two activation from phase one.
 * Every change writes an audit row in the same transaction.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import sa.zalmetra.pos.fiscal.FiscalSellerName

/**
 * The injected lambdas decide licensing, integration, phase-two readiness and device binding; by
 * default integration is refused, the fiscal license is allowed and the phase-two hook reports
 * nothing.
 */
class FiscalModeRepository(
    database: AppDatabase,
    val integrationAvailable: StateFlow<Boolean> = MutableStateFlow(false),
    integrationProtection: suspend () -> Unit = {},
    taxAvailable: StateFlow<Boolean> = MutableStateFlow(true),
    taxLicensed: () -> Boolean = { true },
    readiness: suspend (FiscalConfigEntity) -> String? = { null },
    unitReadyHere: suspend (FiscalConfigEntity) -> Boolean = { false },
    startupProtectionConfirmed: () -> Boolean = { false }
) {
    private val db = database
    private val writeGuard = integrationProtection
    val fiscalLicenseAvailable = taxAvailable
    private val fiscalLicenseAllowed = taxLicensed
    private val phaseTwoReadiness = readiness
    private val unitOnThisDevice = unitReadyHere
    private val integrationAllowed = startupProtectionConfirmed

    private fun requireIntegration() {
        require(integrationAllowed()) {
            "الرخصة الحالية لا تتضمن التكامل الضريبي المباشر؛ البيانات السابقة محفوظة"
        }
    }

    val config: Flow<FiscalConfigEntity?> = db.fiscalDao().observe()

    // Reserves a phase-two unit id without switching the config to it; the config keeps the
    // phase-one unit until requestActivation.
    suspend fun preparePhaseTwoUpgrade(userId: String): String = db.withTransaction {
        writeGuard()
        requireAdmin(userId)
        requireIntegration()
        val c = requireNotNull(db.fiscalDao().get())
        require(c.activeMode == "PHASE_ONE") { "الترقية للمرحلة الثانية من المرحلة الأولى فقط" }
        // Makes repeat calls idempotent: an existing transition from the current unit returns its
        // reserved id and writes no second transition or audit row.
        db.fiscalUnitTransitions().fromUnit(c.unitId)?.let { return@withTransaction it.newUnitId }
        val newUnitId = UUID.randomUUID().toString()
        // oldUnreported is fixed at zero here, while replaceUnit counts unreported documents;
        // oldLastNumber records where the old unit's numbering stopped.
        db.fiscalUnitTransitions().insert(
            FiscalUnitTransitionEntity(
                id = UUID.randomUUID().toString(), oldUnitId = c.unitId, newUnitId = newUnitId,
                oldLastNumber = db.fiscalDocuments().lastNumber(c.unitId) ?: 0L, oldUnreported = 0,
                reason = "PHASE_TWO_UPGRADE", userId = userId, createdAtUtc = System.currentTimeMillis()
            )
        )
        db.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), "FISCAL_PHASE_TWO_PREPARED", "FISCAL_CONFIG",
                c.unitId, userId, "phase-two unit $newUnitId reserved"
            )
        )
        newUnitId
    }

    /** معرف الوحدة الذي يُحجز به التسجيل — الوحدة الجديدة عند الترقية. */
    suspend fun unitToLink(): String {
        val c = requireNotNull(db.fiscalDao().get())
        if (c.activeMode != "PHASE_ONE") return c.unitId
        // In phase one this returns the unit reserved by preparePhaseTwoUpgrade if one exists,
        // otherwise the current unit; any other mode returns the current unit.
        return db.fiscalUnitTransitions().fromUnit(c.unitId)?.newUnitId ?: c.unitId
    }

    suspend fun replaceUnit(userId: String, reason: String): String = db.withTransaction {
        writeGuard()
        requireAdmin(userId)
        requireIntegration()
        val c = requireNotNull(db.fiscalDao().get())
        require(c.activeMode == "PHASE_TWO") { "وحدة جديدة تخص المرحلة الثانية فقط" }
        require(!unitOnThisDevice(c)) {
            "وحدة الفوترة الحالية مربوطة وتعمل على هذا الجهاز؛ لا حاجة لوحدة جديدة"
        }
        // Length is measured after trimming, so "  ab  " counts as 2 and fails, while 5 to 300
        // characters pass.
        require(reason.trim().length in 5..300) { "اكتب سبب تغيير الجهاز" }
        val newUnitId = UUID.randomUUID().toString()
        // No existing transition is looked up, so each successful call adds a new transition from
        // whatever unit is current.
        db.fiscalUnitTransitions().insert(
            FiscalUnitTransitionEntity(
                id = UUID.randomUUID().toString(), oldUnitId = c.unitId, newUnitId = newUnitId,
                oldLastNumber = db.fiscalDocuments().lastNumber(c.unitId) ?: 0L,
                oldUnreported = db.fiscalUnitTransitions().unreportedOf(c.unitId),
                reason = reason.trim(), userId = userId, createdAtUtc = System.currentTimeMillis()
            )
        )
        // Only unitId changes; modes and seller data carry over to the new unit.
        db.fiscalDao().update(c.copy(unitId = newUnitId))
        db.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), "FISCAL_UNIT_REPLACED", "FISCAL_CONFIG",
                c.unitId, userId, "${c.unitId} -> $newUnitId; ${reason.trim()}"
            )
        )
        newUnitId
    }

    suspend fun requireDevelopmentAccess(userId: String) {
        requireAdmin(userId)
        requireIntegration()
    }

    private suspend fun requireAdmin(userId: String) {
        // An unknown user yields null, and null == true is false, so missing, inactive and
        // non-ADMIN users all fail alike.
        require(db.securityDao().findUserById(userId)?.let {
            it.isActive && it.role == "ADMIN"
        } == true) {
            "إعداد الفوترة الإلكترونية لمدير النظام فقط"
        }
    }

    suspend fun savePreparation(
        requested: FiscalMode, name: String, vat: String, address: String,
        identifier: String, confirmed: Boolean, userId: String
    ): Unit = db.withTransaction {
        writeGuard()
        requireAdmin(userId)
        // The license check comes before the integration check, so NORMAL needs neither and
        // PHASE_TWO needs both.
        require(requested == FiscalMode.NORMAL || fiscalLicenseAllowed()) {
            "الفوترة الإلكترونية تحتاج ترخيصًا يشمل الضريبة؛ التجربة المجانية وترخيص «بدون ضريبة» لا يشملانها"
        }
        if (requested == FiscalMode.PHASE_TWO) {
            requireIntegration()
        }
        // The following get must return a row, otherwise requireNotNull aborts the transaction.
        db.fiscalDao().initialize(FiscalConfigEntity())
        val current = requireNotNull(db.fiscalDao().get())
        // Preparation is allowed only while both modes are NORMAL and no protected documents
        // exist, so an activated unit's seller data cannot be edited here.
        require(
            current.activeMode == "NORMAL" &&
                current.minimumMode == "NORMAL"
        ) {
            "لا يمكن تغيير إعداد وحدة سبق تفعيلها؛ يلزم مسار انتقال ضريبي معتمد"
        }
        require(!db.fiscalDao().hasProtectedDocuments()) {
            "لا يمكن تغيير إعداد وحدة سبق تفعيلها؛ يلزم مسار انتقال ضريبي معتمد"
        }
        if (requested != FiscalMode.NORMAL) {
            // The QR fit check uses the trimmed name and applies only to fiscal modes.
            FiscalSellerName.requireFitsQr(name.trim())
        }
        // Lengths are checked on the untrimmed inputs, so surrounding whitespace counts toward the
        // limits even though trimmed values are stored.
        require(
            name.length <= 200 && vat.length <= 15 &&
                address.length <= 500 && identifier.length <= 80
        )
        // activeMode and minimumMode stay NORMAL until requestActivation.
        db.fiscalDao().update(
            current.copy(
                requestedMode = requested.name,
                sellerName = name.trim(), vatNumber = vat.trim(),
                address = address.trim(), sellerIdentifier = identifier.trim(),
                eligibilityConfirmed = confirmed
            )
        )
        db.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), "FISCAL_PREPARATION", "FISCAL_CONFIG",
                current.unitId, userId, "${current.requestedMode} -> ${requested.name}; " +
                    "active mode unchanged"
            )
        )
    }

    /** جاهزية ترقية وحدة مفعّلة في المرحلة الأولى إلى المرحلة الثانية. */
    private suspend fun upgradeReadiness(
        c: FiscalConfigEntity
    ): List<String> = buildList {
        // Checks append messages instead of throwing, so the caller sees every problem at once.
        if (!FiscalSellerName.fitsQr(c.sellerName)) {
            add(
                "اسم المنشأة القانوني يتجاوز سعة رمز الفاتورة (255 بايت). " +
                    "راجع الاسم المسجل قبل إصدار الفاتورة."
            )
        }
        if (!fiscalLicenseAllowed()) {
            add("الفوترة الإلكترونية تحتاج ترخيصًا يشمل الضريبة")
        }
        if (!integrationAllowed()) {
            add("الرخصة الحالية لا تتضمن التكامل الضريبي المباشر")
        }
        val reservedAccreditation = db.fiscalUnitTransitions().fromUnit(c.unitId)
        val reservedUnitId = reservedAccreditation?.newUnitId
        // Without a reservation the later checks are skipped, so the list holds at most the two
        // license messages plus this one.
        if (reservedUnitId == null) {
            add("ابدأ «تجهيز الانتقال للمرحلة الثانية» أولًا")
            return@buildList
        }
        val tax = db.settingsDao().getTaxConfig()
        // rateBasisPoints must equal 1500, matching the 15% in the message; a missing tax row also
        // fails.
        if (tax?.isEnabled != true || tax.rateBasisPoints != 1500) {
            add("ضريبة القيمة المضافة 15% يجب أن تبقى مفعّلة")
        }
        val company = db.settingsDao().getCompanyProfile()
        // Company values are trimmed before comparison while config values are compared as stored;
        // a missing company profile fails whenever sellerName is non-null.
        if (company?.companyName?.trim() != c.sellerName || company.taxNumber.trim() != c.vatNumber) {
            add("اسم المنشأة والرقم الضريبي يجب أن يطابقا بيانات الوحدة")
        }
        // The hook sees the config as it will be after activation, with the reserved unit id in
        // place of the phase-one unit.
        phaseTwoReadiness(c.copy(unitId = reservedUnitId))?.let(::add)
    }

    suspend fun readiness(target: FiscalMode): List<String> {
        val c = db.fiscalDao().get()
        // Only a PHASE_TWO target from an active phase-one unit takes the upgrade path; every
        // other case uses the checks below.
        if (target == FiscalMode.PHASE_TWO && c?.activeMode == "PHASE_ONE") return upgradeReadiness(c)
        return buildList {
            if (target != FiscalMode.NORMAL && !fiscalLicenseAllowed()) {
                add("الفوترة الإلكترونية تحتاج ترخيصًا يشمل الضريبة؛ التجربة المجانية وترخيص «بدون ضريبة» لا يشملانها")
            }
            if (target == FiscalMode.PHASE_TWO && !integrationAllowed()) {
                add("الرخصة الحالية لا تتضمن التكامل الضريبي المباشر")
            }
            if (target != FiscalMode.NORMAL) {
                val name = c?.sellerName
                // With no config row, c is null and each field check below reports its field as
                // missing.
                if (name.isNullOrBlank()) {
                    add("اسم منشأتك القانوني مطلوب")
                } else if (!FiscalSellerName.fitsQr(name)) {
                    add(
                        "اسم المنشأة القانوني يتجاوز سعة رمز الفاتورة (255 بايت). " +
                            "راجع الاسم المسجل قبل إصدار الفاتورة."
                    )
                }
                if (c?.address.isNullOrBlank()) {
                    add("عنوان منشأتك مطلوب")
                }
                // The pattern needs exactly 15 digits with 3 first and last, so 300000000000003
                // matches while 310000000000002 does not.
                if (c?.vatNumber == null || !Regex("3[0-9]{13}3").matches(c.vatNumber)) {
                    add("راجع الرقم الضريبي: 15 رقمًا يبدأ وينتهي بـ3")
                }
                if (c?.sellerIdentifier.isNullOrBlank()) {
                    add("معرف منشأتك الإضافي، مثل السجل التجاري، مطلوب للتجهيز")
                }
                if (c?.eligibilityConfirmed != true) {
                    add("راجع أهلية المنشأة ومرحلتها النظامية؛ الاختيار ليس إعفاءً من الالتزام")
                }
                if (c != null && (c.activeMode != "NORMAL" || c.minimumMode != "NORMAL")) {
                    add("الوحدة مفعّلة مسبقًا؛ الانتقال بين المراحل يحتاج مسارًا معتمدًا")
                }
                // Activation must follow a savePreparation for the same target.
                if (c != null && c.requestedMode != target.name) {
                    add("احفظ التجهيز لهذه المرحلة أولًا")
                }
                if (db.fiscalDao().hasProtectedDocuments()) {
                    add("توجد مستندات ضريبية سابقة على هذه القاعدة؛ راجع الدعم")
                }
            } else {
                // A return to NORMAL is refused once either mode has left NORMAL; a null mode does
                // not block.
                if (
                    c != null &&
                    (c.activeMode != null && c.activeMode != "NORMAL" ||
                        c.minimumMode != null && c.minimumMode != "NORMAL")
                ) {
                    add("لا يمكن الرجوع للوضع العادي بما يتجاوز الالتزامات أو المستندات المحمية")
                    return@buildList
                }
                if (db.fiscalDao().hasProtectedDocuments()) {
                    add("لا يمكن الرجوع للوضع العادي بما يتجاوز الالتزامات أو المستندات المحمية")
                }
                // A NORMAL target never reaches the tax, company or phase-two checks.
                return@buildList
            }

            val tax = db.settingsDao().getTaxConfig()
            if (tax?.isEnabled != true || tax.rateBasisPoints != 1500) {
                add("فعّل ضريبة القيمة المضافة بنسبة 15% قبل التفعيل")
            }
            val company = db.settingsDao().getCompanyProfile()
            if (
                c != null &&
                (company?.companyName?.trim() != c.sellerName ||
                    company.taxNumber.trim() != c.vatNumber)
            ) {
                add("اسم المنشأة والرقم الضريبي في صفحة المنشأة يجب أن يطابقا بيانات الوحدة؛ هما ما يُطبع على الفاتورة")
            }
            // The hook gets the current unit id here, unlike the upgrade path, which passes the
            // reserved one.
            if (target == FiscalMode.PHASE_TWO && c != null) {
                phaseTwoReadiness(c)?.let(::add)
            }
        }
    }

    suspend fun requestActivation(target: FiscalMode, userId: String): Unit = db.withTransaction {
        writeGuard()
        requireAdmin(userId)
        // readiness runs inside this transaction, so the state it approves is the state that gets
        // written.
        val problems = readiness(target)
        // All messages are joined by newlines into one IllegalStateException.
        check(problems.isEmpty()) { problems.joinToString("\n") }
        // For NORMAL the call only confirms that nothing blocks it; no row changes and no audit is
        // written.
        if (target == FiscalMode.NORMAL) return@withTransaction
        val c = requireNotNull(db.fiscalDao().get())
        if (target == FiscalMode.PHASE_TWO && c.activeMode == "PHASE_ONE") {
            // upgradeReadiness already refused a missing reservation, so this lookup finds the
            // same link.
            val link = requireNotNull(db.fiscalUnitTransitions().fromUnit(c.unitId))
            val phaseTwoUnit = link.newUnitId
            // وحدة المرحلة الأولى تبقى أرشيفًا، والإعداد ينتقل إلى الوحدة المحجوزة
            db.fiscalDao().update(
                c.copy(
                    unitId = phaseTwoUnit,
                    activeMode = "PHASE_TWO",
                    requestedMode = "PHASE_TWO",
                    minimumMode = "PHASE_TWO"
                )
            )
            db.securityDao().insertAudit(
                AuditLogEntity(
                    UUID.randomUUID().toString(), "FISCAL_ACTIVATION", "FISCAL_CONFIG",
                    phaseTwoUnit, userId, "PHASE_ONE -> PHASE_TWO; phase-one unit " +
                        "${c.unitId} kept as archive; irreversible"
                )
            )
            return@withTransaction
        }
        // requestedMode already equals target, as readiness required. Setting minimumMode too
        // makes later preparation and NORMAL readiness refuse.
        db.fiscalDao().update(
            c.copy(activeMode = target.name, minimumMode = target.name)
        )
        db.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), "FISCAL_ACTIVATION", "FISCAL_CONFIG",
                c.unitId, userId, "NORMAL -> ${target.name}; irreversible on this database"
            )
        )
    }

    suspend fun requireNormalWriter() {
        val c = db.fiscalDao().get()
        // Passes only when there is no config row or both modes are NORMAL, and in either case no
        // protected documents exist.
        check(
            (
                c == null ||
                    (c.activeMode == "NORMAL" && c.minimumMode == "NORMAL")
                ) &&
                !db.fiscalDao().hasProtectedDocuments()
        ) {
            "هذه النسخة لا تصدر أو تعدل مستندات ضريبية مفعلة؛ استخدم إصدارًا يدعم وضع الوحدة"
        }
    }

    suspend fun requireDestructiveResetAllowed() {
        requireNormalWriter()
        // These use require and throw IllegalArgumentException, whereas the requireNormalWriter
        // check throws IllegalStateException.
        require(db.closingArchive().count() == 0) {
            "حفظ أرشيف الإقفال يتطلب استردادًا مخصصًا"
        }
        require(db.receivableAllocations().count() == 0) {
            "حفظ تخصيصات التحصيل يتطلب استردادًا مخصصًا"
        }
    }
}
