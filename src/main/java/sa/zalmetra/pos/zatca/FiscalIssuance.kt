/*
 * Decides whether a point-of-sale device may issue fiscal invoices, and supplies the seller
 * details for them. Phase-one configurations take their seller from phaseOneSeller. Phase-two
 * configurations read verified company data from a newly built completion, check it against the
 * configuration's unit id, VAT number and seller name, and cache the resulting seller for that
 * unit. The readiness and licence checks read the same completion, and only the production
 * environment adds the licence gate. Sealed receipts and unsealed previews go through one shared
 * routine.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.withTransaction
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalAlertEntity
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalUnitEnvironmentEntity
import sa.zalmetra.pos.data.phaseOneSeller
import sa.zalmetra.pos.fiscal.FiscalCorrectionEntity
import sa.zalmetra.pos.fiscal.FiscalDayReconciliation
import sa.zalmetra.pos.fiscal.FiscalDocumentEntity
import sa.zalmetra.pos.fiscal.FiscalDocumentState
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.fiscal.FiscalPendingDocument
import sa.zalmetra.pos.fiscal.FiscalReconciliation
import sa.zalmetra.pos.fiscal.FiscalRejectedRow
import sa.zalmetra.pos.fiscal.FiscalTransmissionEventEntity
import sa.zalmetra.pos.fiscal.FiscalVatReport
import sa.zalmetra.pos.fiscal.FiscalVatSummary
import sa.zalmetra.pos.printing.FiscalReceipt
import sa.zalmetra.pos.printing.ZatcaPhaseOneQr
import sa.zalmetra.shared.tr

/**
 * The function parameters are called on demand, so every use sees the current online status and
 * unit state. transport defaults to SimulationEndpoints::post.
 */
class FiscalIssuance(
    val db: AppDatabase,
    private val completionFactory: () -> SimulationCompletion,
    private val online: () -> Boolean,
    private val schedule: () -> Unit,
    private val transport: (String, String, String) -> SimulationResponse = SimulationEndpoints::post,
) {
    /** تركيب الإنتاج: يبني وحدة المحاكاة من خزنة الجهاز ويجدول إرسال
     *  الفواتير عند الحاجة. */
    constructor(
        context: Context,
        db: AppDatabase,
        productionAllowed: () -> Boolean = { false },
    ) : this(db, {
        // Every call to completionFactory builds a new onboarding object over the device vault.
        // The environment getter and each check therefore read the vault's current state rather
        // than a snapshot.
        SimulationOnboarding(
            SandboxVault(context.applicationContext, DeviceEnvironment.get(context).vaultName),
            { isOnline(context) }, productionAllowed,
        ).completion()
    }, { isOnline(context) }, { FiscalDispatchJob.schedule(context.applicationContext) })

    @Volatile
    private var cachedSeller: Pair<String, FiscalParty>? = null

    @Volatile
    private var usableUnit: Pair<String, Long?>? = null

    private val chain = Mutex()

    /** بيئة الوحدة الحالية كما تقرؤها الخزنة. */
    internal val environment: ZatcaEnvironment
        get() = completionFactory().environment

    /**
     * Builds a new dispatcher, with its own new completion, on every call. It shares this object's
     * database, online check and transport.
     */
    private fun dispatcher() =
        SimulationFiscalDispatcher(db, completionFactory(), online, transport)

    suspend fun seller(config: FiscalConfigEntity): FiscalParty =
        when (config.activeMode) {
            "PHASE_TWO" -> {
                // Runs on every phase-two call, whether or not a seller is cached, so unit
                // usability is checked before the cache is consulted.
                requireUnitUsable(config)
                // البائع المحفوظ يُعاد ما دام يخص الوحدة نفسها.
                val p = cachedSeller?.takeIf { it.first == config.unitId }?.second
                    ?: run {
                        val c = completionFactory()
                        val (profile, address) = c.verifiedCompanyData()
                        // إثبات هوية الوحدة (المعرّف والرقم الضريبي والاسم)
                        // ضدّ إعداد الفوترة: عدم التطابق يمنع الإصدار.
                        require(profile.unitId == config.unitId
                            && profile.vat == config.vatNumber
                            && profile.legalName == config.sellerName) {
                            "بيانات وحدة المحاكاة لا تطابق إعداد الفوترة؛ لم تسجل العملية"
                        }
                        // The party's id type is fixed to "CRN", and its id is the verified
                        // address registration.
                        FiscalParty(
                            nameAr = profile.legalName,
                            vatNumber = profile.vat, street = address.street,
                            building = address.building, district = address.district,
                            city = address.city,
                            postalCode = address.postal,
                            identifierScheme = "CRN", identifier = address.registration,
                        )
                    }.also { cachedSeller = config.unitId to it }
                p
            }
            else -> phaseOneSeller(config)
        }

    /** في المرحلة الثانية على بيئة الإنتاج: يمنع إصدار فواتير جديدة ما لم
     *  يكن ترخيص الربط الفعلي سارياً. */
    suspend fun requireIssueAllowed(config: FiscalConfigEntity) {
        if (config.activeMode != "PHASE_TWO") return
        val c = completionFactory()
        if (c.environment != ZatcaEnvironment.PRODUCTION) return
        // Any failure from requireAllowed, whatever its type, is replaced by an
        // IllegalArgumentException with a fixed message, and the original exception is dropped.
        runCatching { c.requireAllowed() }.onFailure {
            throw IllegalArgumentException(
                "انتهى ترخيص الربط الفعلي أو لا يشمله؛ جدّد الترخيص لإصدار فواتير ضريبية جديدة. الفواتير الصادرة سابقًا تُرسل للهيئة كالمعتاد.",
            )
        }
    }

    /** سبب منع إصدار فواتير المرحلة الثانية، أو null إن كانت الوحدة
     *  جاهزة. */
    suspend fun phaseTwoReadiness(config: FiscalConfigEntity): String? {
        // runCatching is inline, so each return inside the block leaves phaseTwoReadiness directly
        // with its message. Only thrown exceptions reach getOrElse, which prefixes the
        // read-failure text.
        return runCatching<String?> {
            val c = completionFactory()
            if (c.state() != "UNIT_READY")
                return if (c.environment == ZatcaEnvironment.PRODUCTION)
                    "أكمل تجهيز وحدة الربط الفعلي حتى تصبح الوحدة معتمدة"
                else "أكمل تجهيز وحدة المحاكاة حتى تصبح الوحدة معتمدة"
            // الترخيص يُفحص أولاً، ورسالته تُعاد كما هي.
            runCatching { c.requireAllowed() }.exceptionOrNull()?.let { return it.message }
            val (profile, address) = c.verifiedCompanyData()
            if (profile.unitId != config.unitId) return "وحدة المحاكاة تخص معرّف جهاز آخر"
            if (profile.vat != config.vatNumber || profile.legalName != config.sellerName)
                return "انقل بيانات الوحدة المعتمدة إلى صفحة المنشأة أولًا"
            // الخانة الثانية من نوع الفاتورة تحدد أهلية الفواتير المبسطة.
            if (profile.invoiceType[1] != '1') return "وحدة المحاكاة غير مهيأة للفواتير المبسطة"
            if (address.registration != config.sellerIdentifier)
                return "السجل التجاري لا يطابق بيانات الوحدة المعتمدة"
            // null is reached only after every check passes in order: state, licence, unit id, VAT
            // number and name, invoice type, and registration.
            null
        }.getOrElse { "تعذر قراءة وحدة المحاكاة: " + (it.message ?: "خطأ في الخزنة") }
    }

    /** الإيصال الضريبي لفاتورة البيع مع الختم. */
    suspend fun receipt(saleInvoiceId: String, credit: Boolean = false): FiscalReceipt? =
        receiptFacts(saleInvoiceId, credit, seal = true)

    /** معاينة إيصال فاتورة البيع دون ختم. */
    suspend fun previewReceipt(saleInvoiceId: String): FiscalReceipt? =
        receiptFacts(saleInvoiceId, credit = false, seal = false)

    /**
     * What the receipt prints for a sale invoice or, with [credit], for its single credit note.
     * Returns null when the sale or exactly one credit note is not found.
     */
    private suspend fun receiptFacts(saleInvoiceId: String, credit: Boolean, seal: Boolean): FiscalReceipt? {
        val sale = db.fiscalDocuments().document(saleInvoiceId) ?: return null
        val target = if (credit) {
            // singleOrNull gives null for zero or for several credit notes, so a sale with two
            // credits also returns null instead of picking one.
            db.fiscalDocuments().credits(sale.id).singleOrNull() ?: return null
        } else {
            sale
        }
        // Later fields read this effective document, but target is still needed for originalId and
        // for the replacement check at the end.
        val doc = receiptFactsEffective(target)
        val seller = JSONObject(doc.sellerJson)
        val qrBase64 = if (doc.mode != "PHASE_TWO") {
            ZatcaPhaseOneQr.encode(
                seller.getString("nameAr"),
                seller.getString("vatNumber"),
                doc.issuedAtUtc,
                doc.payableMinor,
                doc.taxMinor,
                usesSaudiTime(doc),
            )
        } else {
            // When this device holds the document's unit, its pending documents are sealed first.
            if (seal && db.fiscalDao().get()?.unitId == doc.unitId) {
                // Sealing holds the chain mutex, so it does not overlap other work that locks it,
                // and it runs before the packet lookup below.
                chain.withLock { dispatcher().sealPending(doc.unitId) }
            }
            val packet = db.fiscalTransmission().packet(doc.id)
            // The QR is taken from the packet's signed XML, decoded as UTF-8. With no packet this
            // throws IllegalArgumentException, and the message depends on whether the unit is
            // recorded as retired.
            packet?.let { ZatcaXml.reference(ZatcaXml.parse(String(it.signedXml, Charsets.UTF_8)), "QR") }
                ?: throw IllegalArgumentException(
                    if (db.fiscalUnitTransitions().isRetired(doc.unitId))
                        "مستند من وحدة الجهاز السابق لم يُوقَّع قبل تغيير الجهاز؛ لا يمكن توقيعه هنا" else
                        "لم يكتمل توقيع المستند؛ أعد الطباعة بعد معالجة الطابور")
        }
        // simulation is true only for a PHASE_TWO document whose unit environment is SIMULATION.
        // replacesNumber is set only when the effective document differs from target, and it comes
        // from the rejected document in its correction record. The address keeps only the
        // non-blank trimmed seller fields and joins them with an Arabic comma, so an empty street
        // and a city "Riyadh" give just "Riyadh".
        return FiscalReceipt(
            credit = doc.kind == "CREDIT",
            documentNumber = number(doc),
            sellerName = seller.getString("nameAr"),
            vatNumber = seller.getString("vatNumber"),
            netMinor = doc.netMinor,
            taxMinor = doc.taxMinor,
            totalMinor = doc.totalMinor,
            roundingMinor = doc.roundingMinor,
            payableMinor = doc.payableMinor,
            issuedAtUtc = printedAt(doc),
            qr = qrBase64,
            simulation = doc.mode == "PHASE_TWO" &&
                environmentOf(doc.unitId) == ZatcaEnvironment.SIMULATION,
            originalNumber = if (doc.kind == "CREDIT")
                number(receiptFactsEffective(
                    requireNotNull(db.fiscalDocuments().document(requireNotNull(target.originalId))))) else null,
            reason = doc.reason.takeIf { doc.kind == "CREDIT" },
            replaces = if (doc.id == target.id) null else
                number(requireNotNull(db.fiscalDocuments().document(
                    requireNotNull(db.fiscalCorrections().ofReplacement(doc.id)).rejectedDocumentId))),
            sellerAddress = listOf("street", "building", "district", "city", "postalCode")
                .map { seller.optString(it).trim() }
                .filter { it.isNotEmpty() }
                .joinToString("، "),
        )
    }

    // Follows the latest correction to its replacement document, which must exist.
    private suspend fun receiptFactsEffective(entity: FiscalDocumentEntity): FiscalDocumentEntity {
        // With no correction, the original document is returned. A missing replacement makes
        // `requireNotNull` throw `IllegalArgumentException`.
        val correction = db.fiscalCorrections().latest(entity.id) ?: return entity
        return requireNotNull(db.fiscalDocuments().document(correction.replacementDocumentId))
    }

    suspend fun sendPending(limit: Int = 50): FiscalQueueStatus = withContext(Dispatchers.IO) {
        sendPendingNow(limit)
    }

    private suspend fun sendPendingNow(limit: Int): FiscalQueueStatus {
        // Without a configuration row or outside `PHASE_TWO`, nothing is sealed or sent and only
        // the counts are returned.
        val entity = db.fiscalDao().get()
        if (entity == null || entity.activeMode != "PHASE_TWO") {
            return status()
        }

        // The lock is held across sealing and every send, so other holders of `chain` wait for the
        // whole batch.
        chain.withLock {
            val dispatcher = dispatcher()
            // A sealing failure is swallowed so that documents already sealed can still be sent.
            runCatching { dispatcher.sealPending(entity.unitId) }
            var sent = 0
            // Stops on the first failure or when the dispatcher reports nothing more to send.
            while (sent < limit) {
                // Connectivity is rechecked before each send, so a lost network ends the batch
                // midway.
                if (!online()) break
                val result = runCatching {
                    dispatcher.sendNext(entity.unitId)
                }
                // Any result outside this set counts as sent. For example, with limit 50, if the
                // third call returns `EMPTY` the loop stops with `sent` at 2.
                if (result.isFailure || result.getOrNull() in setOf("EMPTY", "UNKNOWN", "DEFERRED", "PAUSED")) break
                sent++
            }
        }
        // Counts are recomputed after the lock is released.
        return status()
    }

    /**
     * Sends nothing itself and only invokes the injected callback.
     */
    fun scheduleDispatch() {
        schedule()
    }

    suspend fun correctRejected(
        documentId: String,
        category: String,
        reason: String,
        userId: String,
        now: Long = System.currentTimeMillis(),
    ): FiscalDocumentEntity {
        val created = withContext(Dispatchers.IO) {
            chain.withLock {
                val user = db.securityDao().findUserById(userId)
                // A missing user fails too, because null?.isActive is not true.
                require(user?.isActive == true && user.role == "ADMIN") {
                    "تصحيح المستند المرفوض لمدير النظام فقط"
                }
                // This early return makes repeated calls idempotent, and scheduleDispatch still
                // runs afterwards.
                db.fiscalCorrections().ofRejected(documentId)?.let {
                    // Already corrected: hand back the existing replacement.
                    return@withContext requireNotNull(db.fiscalDocuments().document(it.replacementDocumentId))
                }
                require(category in REPLACEABLE) {
                    // The message explains the other path for seller-data or amount/buyer errors,
                    // with a generic message for any other category.
                    when (category) {
                        "SELLER_DATA" -> "تعديل بيانات المنشأة أو عنوانها بعد ربط الوحدة غير متاح حاليًا؛ راجع الدعم قبل أي تصحيح"
                        "AMOUNTS_OR_BUYER" ->
                            "خطأ البنود أو المبالغ أو بيانات المشتري لا يُصحَّح بمستند بديل؛ نفّذ مرتجعًا ثم بيعًا جديدًا صحيحًا"
                        else -> "حدد سبب الرفض أولًا؛ إن لم يكن خللًا تقنيًا أُصلح فراجع الدعم أو الهيئة قبل أي تصحيح"
                    }
                }
                val reasonText = reason.trim()
                // The length is checked after trimming, so "  fixed " trims to 5 characters and
                // passes.
                require(reasonText.length in 5..300) {
                    "اكتب ما راجعته من سبب الرفض وما تم إصلاحه"
                }
                // A missing config and a config in a mode other than PHASE_TWO throw the same
                // exception.
                val config = db.fiscalDao().get()?.takeIf { it.activeMode == "PHASE_TWO" }
                    ?: throw IllegalArgumentException("التصحيح للمرحلة الثانية فقط")
                requireUnitUsable(config, now)
                val rejected = db.fiscalDocuments().document(documentId)
                    ?: throw IllegalArgumentException("المستند غير موجود")
                val last = db.fiscalTransmission().lastEvent(documentId)
                // Only the latest event counts; a document with no events is refused.
                require(last?.state == "REJECTED") {
                    "لا يُصحَّح إلا مستند رفضته الهيئة؛ النتيجة المجهولة طريقها المراجعة"
                }
                require(
                    rejected.unitId == config.unitId ||
                        db.fiscalUnitTransitions().isRetired(rejected.unitId)
                ) { "المستند يخص وحدة أخرى" }
                // When documentId is itself a replacement, rootId points to the original, so every
                // correction in a chain shares one root.
                val nested = db.fiscalCorrections().ofReplacement(documentId)
                val rootId = nested?.rootDocumentId ?: documentId
                val root = requireNotNull(db.fiscalDocuments().document(rootId))
                // Credit notes are looked up only when the root is an invoice.
                require(
                    root.kind != "INVOICE" ||
                        db.fiscalDocuments().credits(rootId).isEmpty()
                ) {
                    "صدر إشعار دائن مرتبط بهذه الفاتورة؛ لا يُصدر بديل لها. راجع الدعم أو الهيئة لمعالجتها"
                }
                val sellerJson = seller(config).json()
                val change = JSONObject()
                // The change is empty unless the current seller JSON differs from the rejected
                // document's snapshot.
                if (sellerJson != rejected.sellerJson) {
                    change.put(
                        "seller",
                        JSONObject()
                            .put("before", JSONObject(rejected.sellerJson))
                            .put("after", JSONObject(sellerJson)),
                    )
                }
                // The issues default to "[]" when the document has no event.
                val issuesJson = db.fiscalTransmission().lastEvent(documentId)?.issuesJson ?: "[]"
                // All replacement writes commit or roll back together.
                db.withTransaction {
                    replacement(
                        config, rejected, nested = nested, sellerJson = sellerJson,
                        userId = userId, now = now, root = root, rootId = rootId,
                        documentId = documentId, category = category,
                        reason = reasonText, issuesJson = issuesJson,
                        change = change,
                    )
                }
            }
        }
        // Runs outside the lock, after the transaction has committed.
        scheduleDispatch()
        return created
    }

    suspend fun rejectedPage(page: Int, size: Int = 20): List<FiscalRejectedRow> = withContext(Dispatchers.IO) {
        // Size is clamped to 1..100 and a negative page becomes 0, so page 3 with size 500 reads
        // 100 rows at offset 300. multiplyExact throws ArithmeticException if the offset overflows
        // Int.
        db.fiscalTransmission().rejectedPage(size.coerceIn(1, 100), Math.multiplyExact(page.coerceAtLeast(0), size.coerceIn(1, 100)))
    }

    suspend fun rejectedCount(): Int = withContext(Dispatchers.IO) { db.fiscalTransmission().rejectedCount() }

    suspend fun corrections(rootId: String): List<FiscalCorrectionEntity> = db.fiscalCorrections().chain(rootId)

    suspend fun authorizeRetry(documentId: String, reason: String, userId: String): FiscalTransmissionEventEntity = chain.withLock {
        dispatcher().authorizeRetry(documentId, reason, userId)
    }

    suspend fun status(): FiscalQueueStatus {
        // With no configuration, or a mode other than PHASE_TWO, every count is zero.
        val configuration = db.fiscalDao().get() ?: return FiscalQueueStatus("NORMAL", 0, 0, 0, 0, 0, "")
        if (configuration.activeMode != "PHASE_TWO") return FiscalQueueStatus(configuration.activeMode, 0, 0, 0, 0, 0, "")
        val transmissions = db.fiscalTransmission()
        val unsealed = transmissions.unsealedCount(configuration.unitId)
        // A row with a null state throws IllegalArgumentException.
        val byState = transmissions.stateCounts(configuration.unitId).associate { requireNotNull(it.state) to it.count }
        val paused = transmissions.retryPausedCount(configuration.unitId)
        return FiscalQueueStatus(
            mode = configuration.activeMode,
            unsealed = unsealed,
            waiting = (byState.statusCount("PACKAGED", "RETRY_AUTHORIZED", "SENDING") - paused).coerceAtLeast(0),
            unknown = byState.statusCount("UNKNOWN"),
            // Rejections that already have a correction no longer count as open.
            rejected = (
                byState.statusCount("REJECTED") - db.fiscalCorrections().correctedIn(configuration.unitId)
                ).coerceAtLeast(0),
            accepted = byState.statusCount("REPORTED", "CLEARED"),
            lastIssue = transmissions.lastIssues(configuration.unitId).orEmpty().take(500),
            retryPaused = paused
        )
    }

    /**
     * A state with no row adds 0.
     */
    private fun Map<String, Int>.statusCount(vararg states: String): Int = states.sumOf { this[it] ?: 0 }

    /** In Phase-2 mode a document may be issued ONLY through the unit bound
     *  to this device whose certificate has not expired. The result is
     *  cached per unit id together with the certificate expiry. */
    suspend fun requireUnitUsable(config: FiscalConfigEntity, now: Long = System.currentTimeMillis()) {
        // Modes other than PHASE_TWO skip every check and return normally.
        if (config.activeMode != "PHASE_TWO") return
        // Reject issuance while the renewal outcome is unknown; the cached
        // result is dropped as well.
        if (renewalState() == "UNKNOWN") {
            usableUnit = null
            throw IllegalArgumentException(
                "نتيجة تجديد الشهادة مجهولة؛ لا فواتير أو مرتجعات ضريبية " +
                    "جديدة حتى يتحقق المدير من بوابة فاتورة ويسجّل القرار")
        }
        // The cached pair is reused only for the same unitId; a different unit id forces a fresh
        // readiness check.
        val cached = usableUnit?.takeIf { it.first == config.unitId }
        val carriedExpiry = cached ?: run {
            if (!unitReadyHere(config)) throw IllegalArgumentException(
                if (needsNewUnit(config))
                    "وحدة الفوترة غير مربوطة على هذا الجهاز؛ اربط وحدة جديدة " +
                        "بـ OTP جديد قبل أي فاتورة أو مرتجع ضريبي"
                else
                    "وحدة الفوترة غير جاهزة على هذا الجهاز؛ أكمل تجهيزها " +
                        "أو جدّد شهادتها قبل أي فاتورة أو مرتجع ضريبي")
            // A failure reading the expiry becomes null, and a null expiry skips the expiry test
            // below.
            val pair = config.unitId to runCatching {
                completionFactory().unitCertificateNotAfter()
            }.getOrNull()
            usableUnit = pair
            pair
        }
        // The cached expiry is checked on every call.
        val expiry = carriedExpiry.second
        // The expiry instant itself is rejected: with expiry 1000, now 1000 throws while 999
        // passes.
        if (expiry != null && now >= expiry) {
            usableUnit = null // re-validate next time
            throw IllegalArgumentException(
                "انتهت شهادة وحدة الفوترة؛ جدّدها قبل إصدار فواتير أو " +
                    "مرتجعات ضريبية جديدة. الفواتير السابقة محفوظة.")
        }
    }

    /** Renews the unit certificate with the given OTP: the OTP buffer is
     *  zeroed on EVERY outcome, and the queue must be sealed and empty
     *  first. */
    suspend fun renewCertificate(otp: CharArray) = withContext(Dispatchers.IO) {
        chain.withLock {
            try {
                val config = db.fiscalDao().get()
                    ?.takeIf { it.activeMode == "PHASE_TWO" }
                    ?: throw IllegalArgumentException(
                        "التجديد للمرحلة الثانية فقط")
                if (!unitReadyHere(config)) {
                    throw IllegalArgumentException(
                        "الوحدة غير مربوطة على هذا الجهاز؛ التجديد يتم على " +
                            "جهاز الوحدة")
                }
                // Seal pending documents before checking the queue.
                dispatcher().sealPending(config.unitId)
                // All four counters must be zero; one waiting document alone aborts before renew
                // is attempted.
                val status = status()
                if (status.unsealed != 0 || status.waiting != 0 ||
                    status.unknown != 0 || status.retryPaused != 0) {
                    throw IllegalArgumentException(
                        "أرسل كل الفواتير المعلّقة وعالج النتائج المجهولة " +
                            "قبل تجديد الشهادة")
                }
                completionFactory().renew(otp)
                // The caches are cleared only after renew returns; if renew throws, they keep
                // their previous values.
                usableUnit = null // expiry changed — re-validate
                cachedSeller = null
            } finally {
                // Runs even when an earlier step throws, so the caller's buffer is wiped on
                // success and failure alike.
                otp.fill('\u0000')
            }
        }
    }

    fun activeAlerts(): Flow<List<FiscalAlertEntity>> =
        db.fiscalAlerts().observeActive()


    /**
     * التجديد:
     *  - [renewalState]    حالة جولة التجديد الحالية، أو NONE عند التعذّر؛
     *  - [renewalReply]    رد آخر محاولة تجديد، أو نص فارغ عند التعذّر؛
     *  - [resolveRenewalNotDone] يمرّر ملاحظة المسؤول تحت قفل التسلسل ويُسقط الوحدة المخزّنة.
     */
    fun renewalState(): String =
        try { completionFactory().renewalState() } catch (_: Throwable) { "NONE" }

    fun renewalReply(): String = try {
        // A missing "renewal" object or any parse failure goes to the catch and yields "".
        completionFactory().summary().getJSONObject("renewal").optString("reply")
    } catch (_: Throwable) { "" }

    suspend fun resolveRenewalNotDone(note: String) = chain.withLock {
        completionFactory().resolveRenewalNotDone(note)
        // The reset happens inside the lock, so no other chained operation sees the old unit
        // between the resolve and the clear.
        usableUnit = null
    }

    /**
     * إعادة ربط الوحدة ذاتها بملاحظة المسؤول: تجري على IO تحت قفل التسلسل،
     * ثم تُسقط الوحدة والبائع المخزّنين.
     */
    suspend fun relinkSameUnit(note: String) = withContext(Dispatchers.IO) {
        // The switch to IO happens before the lock is taken, so the blocking relink runs off the
        // caller's thread while holding it.
        chain.withLock {
            completionFactory().relinkSameUnit(note)
            usableUnit = null
            cachedSeller = null
        }
    }

    /** عدد المستندات المعلّقة: غير المختومة والمنتظرة والمجهولة والموقوفة عن الإعادة. */
    suspend fun pendingCount(): Int {
        val s = status()
        // For example, 2 unsealed, 1 waiting, 0 unknown and 3 paused gives 6.
        return s.unsealed + s.waiting + s.unknown + s.retryPaused
    }

    /** الإعدادات <-> الجلسة: هل هذه الوحدة هي المُعدّة فعليًا؟ */
    suspend fun unitOwnedHere(config: FiscalConfigEntity): Boolean =
        try { completionFactory().preparedUnitId() == config.unitId } catch (_: Throwable) { false }

    /**
     * A failure reports the certificate as usable (false), whereas the readiness checks fail
     * closed.
     */
    fun certificateUnusable(): Boolean =
        try { completionFactory().certificateUnusable() } catch (_: Throwable) { false }

    /**
     * هل الوحدة جاهزة هنا وشهادتها لوحدة الإعدادات؟ عند الجاهزية تُسجَّل بيئتها
     * مرة واحدة. أي فشل يعيد false.
     */
    suspend fun unitReadyHere(config: FiscalConfigEntity): Boolean = try {
        val c = completionFactory()
        // Both conditions must hold: UNIT_READY with verified data for a different unitId gives
        // false.
        val ready = c.state() == "UNIT_READY" &&
            c.verifiedCompanyData().first.unitId == config.unitId
        if (ready)
            // A failure while recording also lands in the catch, so a ready unit whose record
            // fails reports false.
            db.fiscalUnitEnvironments().recordOnce(
                FiscalUnitEnvironmentEntity(
                    config.unitId,
                    c.environment.name,
                    System.currentTimeMillis()
                )
            )
        ready
    } catch (_: Throwable) { false }

    /** البيئة المسجّلة لهذه الوحدة؛ وإلا البيئة الحالية إن كانت هي وحدة الإعدادات؛ وإلا null. */
    internal suspend fun environmentOf(unitId: String): ZatcaEnvironment? =
         db.fiscalUnitEnvironments().environmentOf(unitId)?.let {
                // valueOf throws for an unrecognised stored name, and this method has no catch, so
                // the exception reaches the caller.
                ZatcaEnvironment.valueOf(it)
            }
            ?: environment.takeIf { db.fiscalDao().get()?.unitId == unitId }

    /**
     * هل تحتاج الإعدادات وحدة جديدة؟ true في وضع PHASE_TWO حين صدرت مستندات
     * للوحدة، وهي غير جاهزة هنا، ولا تطابق الوحدة المُعدّة في الجلسة.
     */
    suspend fun needsNewUnit(config: FiscalConfigEntity): Boolean {
        if (config.activeMode != "PHASE_TWO") return false
        if ((db.fiscalDocuments().lastNumber(config.unitId) ?: 0L) <= 0) return false // لم يصدر بها شيء
        if (unitReadyHere(config)) return false     // جاهزة هنا
        // Example: PHASE_TWO, lastNumber 5, not ready, prepared unit "U2" against config "U1"
        // returns true; a failing lookup gives null, which does not match a non-null unitId.
        val hasChain = (try { completionFactory().preparedUnitId() } catch (_: Throwable) { null }) == config.unitId
        return !hasChain
    }

    /**
     * Reads the transition records directly, without the chain lock or any caching.
     */
    suspend fun retiredUnreported(): List<FiscalPendingDocument> =
        db.fiscalUnitTransitions().retiredUnreportedList()

    /**
     * A read-only snapshot for the operations monitor. Returns null unless a fiscal config
     * exists and its active mode is phase two.
     */
    suspend fun monitor(now: Long): FiscalMonitorSnapshot? {
        val config = db.fiscalDao().get() ?: return null
        // The mode must equal this exact string, and any other value ends the snapshot with null.
        if (config.activeMode != "PHASE_TWO") return null

        val dao = db.fiscalTransmission()
        val unitId = config.unitId
        // A failing completion factory is reported as non-production.
        val completion = runCatching { completionFactory() }.getOrNull()
        val production = completion?.environment == ZatcaEnvironment.PRODUCTION
        // The transmission queries are all scoped to the config's unitId, while retiredUnreported
        // is read without a unit argument.
        return FiscalMonitorSnapshot(
            production = production,
            issued = dao.issuedCount(unitId),
            queue = status(),
            oldestPending = dao.oldestPending(unitId),
            oldestPendingStandard = dao.oldestPendingStandard(unitId),
            lastSuccessAtUtc = dao.lastSuccessAt(unitId),
            lastFailure = dao.lastFailure(unitId),
            failuresSinceSuccess = dao.failuresSinceSuccess(unitId),
            certificateNotAfterUtc = runCatching { completion?.unitCertificateNotAfter() }.getOrNull(),
            problems = dao.problems(unitId),
            retiredUnreported = db.fiscalUnitTransitions().retiredUnreported(),
            unitMissing = needsNewUnit(config),
            unitNotReady = !unitReadyHere(config),
            renewalUnknown = renewalState() == "UNKNOWN",
        )
    }

    suspend fun reconciliation(from: Long, until: Long, zone: ZoneId = ZoneId.systemDefault()): List<FiscalDayReconciliation> {
        // Keyed by the local date in the given zone, and insertion-ordered, so messages for each
        // day keep the order the queries found them.
        val failures = LinkedHashMap<LocalDate, MutableList<String>>()
        // Flags PHASE_TWO invoices in [from, until) that have no fiscal document with the same id.
        // The date key comes from the invoice timestamp in the given zone: 22:30 UTC becomes 01:30
        // of the next day at UTC+3.
        db.openHelper.readableDatabase.query("SELECT i.invoiceNumber, i.invoiceDateUtc FROM sales_invoices i LEFT JOIN fiscal_documents d ON d.id=i.id WHERE i.fiscalMode='PHASE_TWO' AND d.id IS NULL AND i.invoiceDateUtc>=? AND i.invoiceDateUtc<?", arrayOf(from, until)).use { cursor ->
            while (cursor.moveToNext()) failures.getOrPut(Instant.ofEpochMilli(cursor.getLong(1)).atZone(zone).toLocalDate()) { ArrayList() }.add(tr("فاتورة ضريبية {0} بلا مستند ضريبي", cursor.getString(0)))
        }
        // A refunded invoice is flagged when no CREDIT document names it as originalId, whatever
        // that document's amounts are.
        db.openHelper.readableDatabase.query("SELECT i.invoiceNumber, i.invoiceDateUtc FROM sales_invoices i WHERE i.fiscalMode='PHASE_TWO' AND i.status='REFUNDED' AND NOT EXISTS(SELECT 1 FROM fiscal_documents c WHERE c.originalId=i.id AND c.kind='CREDIT') AND i.invoiceDateUtc>=? AND i.invoiceDateUtc<?", arrayOf(from, until)).use { cursor ->
            while (cursor.moveToNext()) failures.getOrPut(Instant.ofEpochMilli(cursor.getLong(1)).atZone(zone).toLocalDate()) { ArrayList() }.add(tr("مرتجع الفاتورة {0} بلا إشعار دائن", cursor.getString(0)))
        }
        // The LEFT JOIN leaves d.id null when the return's document is missing. Otherwise the
        // return is flagged when its document is not a CREDIT for the same invoice, or its payable
        // or tax amounts differ from the return's gross or tax.
        db.openHelper.readableDatabase.query("SELECT r.number,r.returnedAtUtc FROM sales_returns r JOIN sales_invoices i ON i.id=r.invoiceId LEFT JOIN fiscal_documents d ON d.id=r.fiscalDocumentId WHERE i.fiscalMode='PHASE_TWO' AND (d.id IS NULL OR d.kind<>'CREDIT' OR d.originalId<>i.id OR d.payableMinor<>r.grossMinor OR d.taxMinor<>r.taxMinor) AND r.returnedAtUtc>=? AND r.returnedAtUtc<?", arrayOf(from, until)).use { cursor ->
            while (cursor.moveToNext()) failures.getOrPut(Instant.ofEpochMilli(cursor.getLong(1)).atZone(zone).toLocalDate()) { ArrayList() }.add(tr("مرتجع {0} بلا إشعار دائن مطابق", cursor.getString(0)))
        }
        // Days with failures but no document states are passed through, and
        // FiscalReconciliation.daily decides how they appear.
        return FiscalReconciliation.daily(documentStates(from, until), zone, failures)
    }

    // The defaults span every epoch-millisecond timestamp, so a call with no arguments covers all
    // documents.
    suspend fun documentStates(from: Long = 0, until: Long = Long.MAX_VALUE): List<FiscalDocumentState> =
        db.fiscalTransmission().documentStates(from, until)

    suspend fun vatSummary(from: Long, until: Long): FiscalVatSummary =
        FiscalVatReport.build(documentStates(from, until))

    // Gives null unless the stored config is PHASE_TWO and has a unitId.
    suspend fun firstRetryPaused(): String? {
        val config = db.fiscalDao().get()
        return if (config?.activeMode == "PHASE_TWO") config.unitId?.let { db.fiscalTransmission().firstRetryPaused(it) } else null
    }

    suspend fun authorizePausedRetry(documentId: String, reason: String, userId: String): FiscalTransmissionEventEntity = chain.withLock {
        dispatcher().authorizePausedRetry(documentId, reason, userId)
    }

    // Only the mode is checked here, so unitId is passed to firstUnknown as stored, even if it is
    // null.
    suspend fun firstUnknown(): String? {
        val active = db.fiscalDao().get()
            ?.takeIf { it.activeMode == "PHASE_TWO" }
        return active?.let { db.fiscalTransmission().firstUnknown(it.unitId) }
    }

    /**
     * Builds a fiscal report from the newest [limit] documents (clamped to 1..1000),
     * listed oldest first, together with the unit and its queue status.
     */
    suspend fun report(limit: Int): JSONObject {
        // Fails before any other read when no unit exists, so the report is never built without
        // unit details.
        val unit = db.fiscalDao().get() ?: throw IllegalArgumentException("لا توجد وحدة فوترة")
        val txDao = db.fiscalTransmission()
        val docs = JSONArray()
        // `latest` is read newest first, and `asReversed` gives a reversed view so entries come
        // out oldest first. A limit of 0 is raised to 1 and a limit of 5000 is cut to 1000.
        for (document in db.fiscalDocuments().latest(
            unit.unitId,
            limit.coerceIn(1, 1000),
        ).asReversed()) {
            val entry = JSONObject()
                .put("id", document.id)
                .put("number", document.number)
                // The number the document is printed with.
                .put("documentNumber", number(document))
                .put("kind", document.kind)
                .put("subtype", document.subtype)
                .put("originalId", document.originalId ?: JSONObject.NULL)
                .put("issuedAtUtc", document.issuedAtUtc)
                .put("netMinor", document.netMinor)
                .put("taxMinor", document.taxMinor)
                .put("totalMinor", document.totalMinor)
                .put("roundingMinor", document.roundingMinor)
                .put("payableMinor", document.payableMinor)
                .put("reason", document.reason)
                .put("phaseTwo", JSONObject(document.phaseTwoJson))
                .put("taxBreakdown", JSONArray(document.taxBreakdownJson))
            // A credit note has no sale of its own, so it is matched to the sale of its original
            // invoice. A credit without `originalId` throws here and aborts the whole report.
            val sale = db.salesDao().findInvoice(
                if (document.kind == "CREDIT") requireNotNull(document.originalId) else document.id,
            )
            // When no sale is found, the entry simply has no "sale" key.
            sale?.let {
                entry.put("sale", JSONObject()
                    .put("invoiceNumber", it.invoiceNumber)
                    .put("grandTotalMinor", it.grandTotalMinor)
                    .put("taxTotalMinor", it.taxTotalMinor)
                    .put("status", it.status)
                    .put("fiscalMode", it.fiscalMode))
            }
            // The per-edit correction trail is stored on the replacement document.
            db.fiscalCorrections().ofReplacement(document.id)?.let { edit ->
                entry.put("correction", JSONObject()
                    .put("saleId", edit.saleId)
                    .put("replaces", edit.rejectedDocumentId)
                    .put("attempt", edit.attempt)
                    .put("category", edit.category)
                    .put("reason", edit.reason)
                    .put("changedFields", JSONObject(edit.changedFieldsJson))
                    .put("userId", edit.userId)
                    .put("atUtc", edit.createdAtUtc))
            }
            // Documents outside Phase Two carry the seller's Phase One QR payload.
            if (document.mode != "PHASE_TWO") {
                // The stored seller JSON must hold `nameAr` and `vatNumber`; `getString` throws a
                // JSONException if either is absent.
                val seller = JSONObject(document.sellerJson)
                entry.put("phaseOneQr", ZatcaPhaseOneQr.encode(
                    seller.getString("nameAr"),
                    seller.getString("vatNumber"),
                    document.issuedAtUtc,
                    document.payableMinor,
                    document.taxMinor,
                    usesSaudiTime(document),
                ))
            }
            // Only a document with a transmission packet gets "packet", "events" and "clearedXml".
            // A document without a packet carries none of the three.
            txDao.packet(document.id)?.let { packet ->
                entry.put("packet", JSONObject()
                    .put("icv", packet.icv)
                    .put("uuid", packet.uuid)
                    .put("invoiceHash", packet.invoiceHash)
                    .put("previousInvoiceHash", packet.previousInvoiceHash)
                    .put("endpoint", packet.endpointKind)
                    .put("certificateFingerprint", packet.certificateFingerprint)
                    // The signed request, carried as UTF-8 text.
                    .put("signedXml", String(packet.signedXml, Charsets.UTF_8)))
                val exchanges = JSONArray()
                // Events are exported in the order the DAO returns them; each one's `ordinal` is
                // written out alongside.
                for (exchange in txDao.events(document.id)) {
                    exchanges.put(JSONObject()
                        .put("ordinal", exchange.ordinal)
                        .put("state", exchange.state)
                        .put("http", exchange.httpStatus ?: JSONObject.NULL)
                        .put("authority", exchange.authorityStatus)
                        .put("issues", JSONArray(exchange.issuesJson))
                        .put("atUtc", exchange.createdAtUtc))
                }
                entry.put("events", exchanges)
                // The cleared XML is added only once a clearance record exists, so an uncleared
                // document has a packet but no "clearedXml".
                txDao.clearance(document.id)?.let { clearance ->
                    val xml = String(clearance.clearedXml, Charsets.UTF_8)
                    entry.put("clearedXml", xml)
                }
            }
            docs.put(entry)
        }
        // The queue counts are read after the document loop, so they may reflect a slightly later
        // moment than the documents.
        val queue = status()
        // `productionEnabled` is true only for a Phase Two unit whose environment is PRODUCTION;
        // any other mode reports false, whatever the environment.
        return JSONObject()
            .put("report", "SMCO-FISCAL-REPORT-1")
            .put("generatedAtUtc", System.currentTimeMillis())
            // A Phase One unit reports a local environment instead of a gateway.
            .put("environment", when (unit.activeMode) {
                "PHASE_TWO" -> environment.key
                else -> "local"
            })
            .put("productionEnabled", unit.activeMode == "PHASE_TWO"
                && environment == ZatcaEnvironment.PRODUCTION)
            .put("unit", JSONObject()
                .put("unitId", unit.unitId)
                .put("mode", unit.activeMode)
                .put("sellerName", unit.sellerName)
                .put("vatNumber", unit.vatNumber))
            .put("queue", JSONObject()
                .put("unsealed", queue.unsealed)
                .put("waiting", queue.waiting)
                .put("unknown", queue.unknown)
                .put("retryPaused", queue.retryPaused)
                .put("rejected", queue.rejected)
                .put("accepted", queue.accepted))
            .put("simulationUnit", when {
                // A failure in the factory or in `summary()` is turned into an `{"error":
                // message}` object, so the rest of the report is still returned.
                unit.activeMode != "PHASE_TWO" -> JSONObject.NULL
                else -> runCatching { completionFactory().summary() }
                    .fold(onSuccess = { it },
                        onFailure = { JSONObject().put("error", it.message) })
            })
            .put("documents", docs)
    }

    /** The stored issue date combined with the Riyadh time of day of issuedAtUtc; falls back to issuedAtUtc. */
    private fun printedAt(doc: FiscalDocumentEntity): Long {
        // Malformed JSON and a missing key (optString gives "") both reach the fallback.
        val date = runCatching { JSONObject(doc.phaseTwoJson).optString("issueDate") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: return doc.issuedAtUtc
        val ksa = ZoneId.of("Asia/Riyadh")
        // Only the Riyadh time of day is kept, so 21:30 UTC becomes 00:30.
        val time = Instant.ofEpochMilli(doc.issuedAtUtc).atZone(ksa).toLocalTime()
        // The date must be ISO yyyy-MM-dd; this parse sits outside runCatching, so other formats
        // throw.
        return LocalDate.parse(date).atTime(time).atZone(ksa).toInstant().toEpochMilli()
    }

    /** The documentNumber stored in the phase-two JSON; falls back to the local counter. */
    internal fun number(doc: FiscalDocumentEntity): String =
        runCatching { JSONObject(doc.phaseTwoJson).optString("documentNumber") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: doc.number.toString()

    /** True when the phase-two JSON pins the issue time zone to Riyadh. */
    @Throws(JSONException::class)
    private fun usesSaudiTime(doc: FiscalDocumentEntity): Boolean =
        JSONObject(doc.phaseTwoJson).optString("issueTimeZone") == "Asia/Riyadh"

    companion object {
        const val VAULT = "zatca-simulation-unit-v1"

        val REPLACEABLE = setOf("TECHNICAL")

        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // Returns false when there is no active network or no capabilities for it.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // الإرسال يتطلب اتصال إنترنت متحقَّقاً منه.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }
}
