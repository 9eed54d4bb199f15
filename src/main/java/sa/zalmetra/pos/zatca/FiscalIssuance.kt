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
import kotlinx.coroutines.sync.Mutex
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.phaseOneSeller
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.printing.FiscalReceipt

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
    @Volatile
    private var cachedSeller: Pair<String, FiscalParty>? = null

    @Volatile
    private var usableUnit: Pair<String, Long>? = null

    private val chain = Mutex()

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
                            name = profile.legalName,
                            vat = profile.vat, street = address.street,
                            building = address.building, district = address.district,
                            city = address.city,
                            postal = address.postal,
                            idType = "CRN", id = address.registration,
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
    suspend fun receipt(saleInvoiceId: String, credit: Boolean = false): FiscalReceipt =
        receiptFacts(saleInvoiceId, credit, seal = true)

    /** معاينة إيصال فاتورة البيع دون ختم. */
    suspend fun previewReceipt(saleInvoiceId: String): FiscalReceipt =
        receiptFacts(saleInvoiceId, credit = false, seal = false)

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
