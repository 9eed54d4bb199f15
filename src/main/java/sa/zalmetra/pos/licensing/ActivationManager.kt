/*
 * Decides whether this device is licensed, and for which features, from a signed license blob kept
 * in an atomic file and checked against a request id derived from the device's Android id. At
 * construction the stored text is decoded into a grant, or recognized as a legacy activation;
 * temporary codes use the SMCT1. prefix and a separate key. activate replaces both only after
 * verification and replacement checks, then calls refresh. refresh recomputes every public
 * StateFlow from the grant and a persisted high-water clock, and the synchronized methods read and
 * change this state together.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.PublicKey
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sa.zalmetra.license.LicenseEntitlement
import sa.zalmetra.license.LicenseProtocol

/**
 * Verifies the stored license against this device's request id and keeps it
 * until it is replaced by a newer compatible grant. A legacy activation stays
 * active permanently; without any license the device stays unlicensed.
 */
class ActivationManager(
    private val context: Context,
    private val verifierKey: PublicKey = runCatching { LicenseProtocol.publicKey() }.getOrElse { MissingKey },
    private val temporaryVerifierKey: PublicKey = runCatching { TemporaryLicense.publicKey() }.getOrElse { MissingKey },
) {
    /**
     * Snapshot of the current or candidate grant's fields that is handed to callers, so they never
     * hold the grant itself.
     */
    data class LicenseInfo(
        val tier: String,
        val issuedAt: Long,
        val expiresAt: Long,
        val revision: Long,
        /** null = legacy blob that predates menu signing: defer to the device flag. */
        val menu: Boolean?,
        val telegram: Boolean? = null,
        val menuDeviceLimit: Int? = null,
        val followup: Boolean = false,
    )

    /**
     * Every decode and verify is bound to this id; checkNotNull throws during construction if the
     * platform returns no Android id.
     */
    val request: String = LicenseProtocol.requestId(
        checkNotNull(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)),
    )

    /**
     * Kept in noBackupFilesDir, so Android's automatic backup does not copy the license to another
     * device.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "smco-lifetime.license"))
    /**
     * A missing or unreadable file yields an empty string, which leaves grant null and
     * recordedState false.
     */
    private var stored: String =
        runCatching { String(file.readFully(), Charsets.UTF_8) }.getOrDefault("")
    /**
     * A blob that fails to decode or verify leaves grant null rather than failing construction,
     * and the same text may still pass as a legacy activation on the next line.
     */
    private var grant: LicenseEntitlement.Grant? = runCatching { decode(stored) }.getOrNull()
    private var legacy = LicenseProtocol.verify(stored, request, verifierKey)

    /**
     * This first value ignores the grace period and the rollback clock; the refresh in init
     * replaces it once highWater exists.
     */
    private val state = MutableStateFlow(
        legacy || grant?.usable(System.currentTimeMillis()) == true,
    )
    val activated = state.asStateFlow()
    /**
     * True whenever any text is stored, even text that no longer verifies.
     */
    private val recordedState = MutableStateFlow(stored.isNotBlank())
    val licenseRecorded = recordedState.asStateFlow()
    private val telegramState = MutableStateFlow(false)
    val telegramAvailable = telegramState.asStateFlow()
    private val integrationState = MutableStateFlow(false)
    val integrationAvailable = integrationState.asStateFlow()
    private val taxState = MutableStateFlow(false)
    val taxAvailable = taxState.asStateFlow()
    private val description = MutableStateFlow("")
    val licenseDescription = description.asStateFlow()

    /**
     * The prefix alone chooses the key and format, so a non-temporary license must never begin
     * with SMCT1.
     */
    private fun decode(value: String): LicenseEntitlement.Grant = when {
        value.startsWith("SMCT1.") ->
            TemporaryLicense.decode(value, request, temporaryVerifierKey)
        else ->
            LicenseEntitlement.decode(value, request, verifierKey)
    }

    val isTemporary: Boolean
        /**
         * Both conditions are needed: stored may hold a legacy blob while grant is null.
         */
        @Synchronized get() = grant != null && stored.startsWith("SMCT1.")

    @Synchronized
    fun hasRecordedLicense(): Boolean = stored.isNotBlank()

    fun licenseInfo(): LicenseInfo? =
        synchronized(this) {
            grant?.let {
                LicenseInfo(
                    it.tier, it.issuedAt, it.expiresAt, it.revision, it.menu,
                    it.telegram, it.menuDeviceLimit, it.followup,
                )
            }
        }

    /** Verifies a replacement against this device, currency, and monotonic revision without storing it. */
    fun preview(input: String): LicenseInfo? = synchronized(this) {
        val value = input.trim()
        // A legacy code offered while no grant is held gives null instead of an error; any other
        // input must decode, or decode throws.
        if (LicenseProtocol.verify(value, request, verifierKey) && grant == null) return null
        val next = decode(value)
        require(next.usable(System.currentTimeMillis())) { "الرخصة غير سارية أو غير صحيحة أو تخص جهازًا آخر" }
        // Runs the same replacement rules as activate, so a preview that succeeds predicts whether
        // activate will accept the code.
        checkReplacement(value, next)
        LicenseInfo(
            next.tier, next.issuedAt, next.expiresAt, next.revision, next.menu,
            next.telegram, next.menuDeviceLimit, next.followup,
        )
    }

    private val clockFile = AtomicFile(File(context.noBackupFilesDir, "smco-license-clock"))

    /**
     * Highest wall-clock time ever seen, in epoch milliseconds; entitlement and notices are judged
     * against it, so setting the clock back does not extend a license.
     */
    private var highWater = runCatching {
        String(clockFile.readFully(), Charsets.UTF_8).trim().toLong()
    }.getOrDefault(0L)  // no persisted anchor: first wall-clock reading is trusted (best effort)

    /**
     * Tracks the last value written to clockFile, so trusted can limit how often it writes.
     */
    private var persistedHighWater = highWater

    init {
        // Runs before resetUsedFile and menuLegacyFile below are initialized, so nothing refresh
        // calls may touch those two properties.
        refresh()
    }

    private val resetUsedFile = AtomicFile(File(context.noBackupFilesDir, "smco-simulation-reset-used"))
    private val menuLegacyFile = AtomicFile(File(context.noBackupFilesDir, "smco-menu-legacy"))

    /** Device-level menu flag, used when the license doesn't carry one. */
    private var menuLegacy = runCatching {
        // Any content other than "1", or a missing file, means false.
        String(menuLegacyFile.readFully(), Charsets.UTF_8).trim() == "1"
    }.getOrDefault(false)

    /** Best monotonic estimate of "now", persisted so it survives reboots. */
    @Synchronized
    private fun trusted(now: Long): Long {
        // A reading at or below highWater is ignored, so the returned time never decreases except
        // through the reset in activate.
        if (now > highWater) {
            highWater = now
            // Disk writes are limited to one per 60 seconds of advance, and a failed write is
            // swallowed; after a restart the clock may sit up to a minute behind the true maximum.
            if (now - persistedHighWater >= 60_000L) runCatching { writeClock(now) }
        }
        return highWater
    }

    @Throws(IOException::class)
    private fun writeClock(value: Long) {
        val stream = clockFile.startWrite()
        try {
            stream.write(value.toString().toByteArray(Charsets.UTF_8))
            clockFile.finishWrite(stream)
            // Only updated after finishWrite succeeds, so a failed write is retried on the next
            // advance of at least 60 seconds.
            persistedHighWater = value
        } catch (e: Throwable) {
            // failWrite discards the partial write, so clockFile keeps its previous contents.
            clockFile.failWrite(stream)
            throw e
        }
    }

    /**
     * True when the wall clock reads more than [CLOCK_TOLERANCE] behind the
     * highest time this device has ever seen.
     */
    @Synchronized
    fun clockBehind(now: Long = System.currentTimeMillis()): Boolean =
        now < trusted(now) - CLOCK_TOLERANCE

    /** An expired non-temporary grant still gets its grace period, judged by the rollback clock. */
    private fun entitled(g: LicenseEntitlement.Grant, now: Long): Boolean {
        // Example: with GRACE_MS of 3 days, a grant expiring at E stays entitled for trusted times
        // from E up to E+3 days, unless it is temporary, lifetime (expiresAt 0), or trusted is
        // before issuedAt.
        val trusted = trusted(now)
        return g.usable(trusted) ||
            (!isTemporary && g.expiresAt != 0L && trusted >= g.issuedAt &&
                trusted >= g.expiresAt && trusted < g.expiresAt + GRACE_MS)
    }

    /** Ceiling (not floor) so "expires tomorrow" shows 1, not 0. */
    private fun daysBetween(from: Long, to: Long): Int =
        ((to - from + DAY_MS - 1) / DAY_MS).toInt()

    @Synchronized
    fun notice(now: Long = System.currentTimeMillis()): LicenseNotice {
        // Legacy activations and lifetime grants (expiresAt 0), like having no grant at all, get
        // stage NONE with no reminder.
        val g = grant?.takeUnless { legacy || it.expiresAt == 0L } ?: return LicenseNotice(LicenseStage.NONE, 0, null, 0)
        val trusted = trusted(now)
        return when {
            trusted < g.expiresAt -> {
                val left = daysBetween(trusted, g.expiresAt)
                // Example: 31 days left is above 30, so the stage is ACTIVE; 10 days left falls to
                // the branch below, where filtering leaves 30 and 15, giving reminder 15.
                if (left > REMINDER_DAYS.first()) {
                    LicenseNotice(LicenseStage.ACTIVE, left, null, g.revision)
                } else {
                    // The most recent threshold this day count has reached.
                    val up = REMINDER_DAYS.filter { it >= left }.min()
                    LicenseNotice(LicenseStage.EXPIRING, left, up, g.revision)
                }
            }
            // A temporary grant has no grace period and becomes EXPIRED as soon as trusted reaches
            // expiresAt.
            isTemporary || trusted >= g.expiresAt + GRACE_MS ->
                LicenseNotice(LicenseStage.EXPIRED, 0, null, g.revision)
            else ->
                LicenseNotice(LicenseStage.GRACE, daysBetween(trusted, g.expiresAt + GRACE_MS), null, g.revision)
        }
    }

    @Synchronized
    fun isActive(now: Long = System.currentTimeMillis()): Boolean {
        val g = grant
        return legacy || (g != null && entitled(g, now))
    }

    @Synchronized
    fun refresh(now: Long = System.currentTimeMillis()) {
        val g = grant
        // Uses the same rule as isActive, including the grace period and the rollback clock.
        state.value = legacy || (g != null && entitled(g, now))
        recordedState.value = hasRecordedLicense()
        // These follow certificate currency, so they are re-evaluated here too.
        integrationState.value = integrationLicensed(now)
        taxState.value = taxLicensed(now)
        telegramState.value = telegramGranted()
        // Calls trusted again; readings only move highWater forward, so the second call matches or
        // follows the first.
        val last = notice(now)
        // The status line for non-grace, non-expired stages reads state.value, which was assigned
        // earlier in this method.
        description.value = when {
            legacy -> "تفعيل تجريبي سابق • دائم"
            g != null -> {
                val until = when {
                    g.expiresAt == 0L -> "مدى الحياة"
                    else -> "ينتهي ${Instant.ofEpochMilli(g.expiresAt).atZone(ZoneId.systemDefault()).toLocalDate()}"
                }
                val status = when (last.stage) {
                    LicenseStage.GRACE -> "انتهى الاشتراك • مهلة السماح: ${last.daysLeft} يوم متبقٍ"
                    LicenseStage.EXPIRED -> "انتهى الاشتراك ومهلة السماح؛ إصدار المبيعات متوقف حتى التجديد"
                    else -> if (state.value) "مفعّل" else "غير ساري؛ تحقق من المدة وتاريخ الجهاز"
                }
                // Temporary grants show their expiry and status only, without the tier or
                // follow-up line.
                if (isTemporary) {
                    "ترخيص تجريبي مؤقت • $until\n$status"
                } else {
                    "$status • $until\n${tierLabel(g.tier)}${if (g.followup) " • SMCO متابعة" else ""}"
                }
            }
            else -> "الجهاز غير مفعّل"
        }
    }

    /**
     * True when the CURRENT certificate carries the integrations entitlement
     * and is still entitled. Re-evaluated on demand.
     */
    @Synchronized
    fun integrationLicensed(now: Long = System.currentTimeMillis()): Boolean {
        val g = grant ?: return false
        // Both conditions must hold: the grant must carry the integration flag and still be
        // entitled, which includes the grace period.
        return g.integration && entitled(g, now)
    }

    /**
     * True for a legacy activation, or when the current certificate carries
     * the integrations entitlement. Re-evaluated on demand.
     */
    @Synchronized
    fun taxLicensed(now: Long = System.currentTimeMillis()): Boolean =
        legacy || integrationLicensed(now)

    /** The revision whose signed simulation reset is still unused, or null. */
    @Synchronized
    fun simulationResetRevision(now: Long = System.currentTimeMillis()): Long? {
        // Judged by the raw now, not the rollback clock, so no grace period applies here.
        val g = grant?.takeIf { it.simulationReset && it.usable(now) } ?: return null
        val used = runCatching {
            String(resetUsedFile.readFully(), Charsets.UTF_8).trim().toLong()
        }.getOrNull()
        // A missing or unreadable record counts as unused, so a revision is offered until this
        // exact revision has been stored.
        return g.revision.takeIf { used == null || it != used }
    }

    /** Marks the simulation reset of this revision as used. */
    @Synchronized
    @Throws(IOException::class)
    fun consumeSimulationReset(revision: Long) {
        // Checks before writing, so a wrong revision or an already consumed reset throws
        // IllegalArgumentException and leaves the file untouched.
        require(simulationResetRevision() == revision) { "إذن حذف بيانات المحاكاة غير متاح أو استُخدم من قبل" }
        val stream = resetUsedFile.startWrite()
        try {
            stream.write(revision.toString().toByteArray(Charsets.UTF_8))
            resetUsedFile.finishWrite(stream)
        } catch (e: Throwable) {
            resetUsedFile.failWrite(stream)
            throw e
        }
    }

    @Synchronized
    fun productionLicensed(now: Long = System.currentTimeMillis()): Boolean {
        val g = grant ?: return false
        return g.production && entitled(g, now)
    }

    @Synchronized
    fun recordMenuUsageOnce(used: () -> Boolean) {
        // Existence of the file makes this a once-per-install decision, whether it recorded true
        // or false.
        if (menuLegacyFile.baseFile.exists()) return
        // A callback that throws is recorded as false.
        val value = runCatching { used() }.getOrDefault(false)
        val stream = menuLegacyFile.startWrite()
        try {
            stream.write((if (value) "1" else "0").toByteArray(Charsets.UTF_8))
            menuLegacyFile.finishWrite(stream)
            // The in-memory flag changes only after a successful write.
            menuLegacy = value
        } catch (e: Throwable) {
            menuLegacyFile.failWrite(stream)
            throw e
        }
    }

    /**
     * A grant's menu value, when present, overrides the device flag; with no grant the device flag
     * decides.
     */
    @Synchronized
    fun menuGranted(): Boolean =
        grant?.menu ?: menuLegacy

    /** Menu device limit from the current license, or null. */
    @Synchronized
    fun menuDeviceLimit(): Int? = grant?.menuDeviceLimit

    private fun checkReplacement(code: String, next: LicenseEntitlement.Grant) {
        // A temporary code may be installed only when nothing is stored or the current license is
        // itself temporary.
        check(!code.startsWith("SMCT1.") || stored.isBlank() || isTemporary) {
            "التصريح المؤقت لا يستبدل ترخيص العميل الحالي"
        }
        when {
            // Against a current non-temporary grant the revision must rise strictly; an identical
            // code passes, so the same license can be activated again.
            !isTemporary -> grant?.let {
                require(next.revision > it.revision || code == stored) { "لا يمكن استبدال الرخصة بإصدار أقدم أو متعارض" }
            }
            // Temporary over temporary must not go back in issuedAt; a non-temporary code
            // replacing a temporary one skips both checks.
            code.startsWith("SMCT1.") ->
                require(next.issuedAt >= requireNotNull(grant).issuedAt) { "لا يمكن العودة إلى تصريح مؤقت أقدم" }
        }
    }

    /** Persists an atomic license candidate and activates it only after verification. */
    @Synchronized
    fun activate(input: String) {
        val value = input.trim()
        val next = runCatching { decode(value) }.getOrNull()
        val legacyLicense = LicenseProtocol.verify(value, request, verifierKey)
        // Accepting a non-temporary grant that is new, follows a temporary one, or raises the
        // revision resets the rollback clock below.
        val wallClockReset = next?.takeIf { !value.startsWith("SMCT1.") }?.let {
            isTemporary || grant == null || it.revision > requireNotNull(grant).revision
        } ?: false
        // Either a grant usable now, or a legacy code while no grant is held.
        require((next?.usable(System.currentTimeMillis()) == true) || (legacyLicense && grant == null)) {
            "الرخصة غير سارية أو غير صحيحة أو تخص جهازًا آخر"
        }
        // A code that does not decode can only be installed while no grant is held.
        next?.let { checkReplacement(value, it) } ?: require(grant == null) {
            "لا يمكن استبدال الرخصة بإصدار أقدم أو متعارض"
        }
        // The file is written before the fields change, so a failed write throws and leaves the
        // previous license in effect.
        val stream = file.startWrite()
        try {
            stream.write(value.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (e: Throwable) { file.failWrite(stream); throw e }
        stored = value
        grant = next; legacy = legacyLicense
        // Sets highWater to the later of now and the grant's issuedAt, which can move it
        // backwards; the write is best effort and its failure is ignored.
        if (wallClockReset) { highWater = maxOf(System.currentTimeMillis(), next!!.issuedAt); runCatching { writeClock(highWater) } }
        refresh()
    }

    /** The exact stored license blob. */
    @Synchronized
    fun export(): ByteArray {
        // Throws IllegalStateException when nothing is stored, then returns the file bytes rather
        // than the in-memory string.
        check(stored.isNotEmpty())
        return file.readFully()
    }

    /** True when the current license grants Telegram. */
    @Synchronized
    fun telegramGranted(): Boolean =
        grant?.telegram == true && (!isTemporary || isActive())

    /** True when the certificate grants follow-up entitlements. */
    @Synchronized
    fun followupGranted(): Boolean =
        grant?.followup == true

    companion object {
        /**
         * Milliseconds in one day.
         */
        const val DAY_MS = 86_400_000L

        /** Days before expiry at which reminders apply. */
        val REMINDER_DAYS = listOf(30, 15, 7, 3, 1)
        /**
         * Three days of grace after expiresAt.
         */
        const val GRACE_MS = 3 * DAY_MS

        /** Slack on the rollback check; see [clockBehind]. */
        private const val CLOCK_TOLERANCE = 10L * 60L * 1000L

        /**
         * Any tier other than the two named ones gets the label without tax.
         */
        fun tierLabel(tier: String): String = when (tier) {
            "POS_ZATCA_PROD" ->
                "مع الضريبة • الربط الفعلي مسموح عند توفره"
            "POS_ZATCA" ->
                "مع الضريبة • محاكاة للاختبار فقط؛ لا يُرسل شيء للهيئة فعليًا"
            else -> "بدون ضريبة • خيارات الضريبة مخفية"
        }
    }
}

/** Stands for a trust key that can't be loaded: it holds no key material, so every verification against it is refused. */
internal object MissingKey : PublicKey {
    override fun getAlgorithm(): String = ""
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
}
