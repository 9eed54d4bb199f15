/*
 * Builds fiscal reports and retry controls from the local database for invoices issued in the
 * PHASE_TWO mode. Reconciliation runs raw SQL checks over half-open time ranges, groups the
 * problems it finds by local calendar day, and merges them with document transmission states.
 * Summary and lookup methods read through the fiscal DAOs. The only state shared across calls is a
 * mutex that serializes paused-retry authorizations.
 */
package sa.zalmetra.pos.zatca

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.fiscal.FiscalDayReconciliation
import sa.zalmetra.pos.fiscal.FiscalDocumentState
import sa.zalmetra.pos.fiscal.FiscalReconciliation
import sa.zalmetra.pos.fiscal.FiscalTransmissionEventEntity
import sa.zalmetra.pos.fiscal.FiscalVatReport
import sa.zalmetra.pos.fiscal.FiscalVatSummary
import sa.zalmetra.shared.tr

class FiscalIssuance(
    private val db: AppDatabase,
    private val fiscalDir: File,
    private val externalKeyStore: ExternalKeyStore,
    private val minPin: Int = MIN_PIN_LENGTH,
    private val maxPin: Int = MAX_PIN_LENGTH,
    private val httpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).writeTimeout(40, TimeUnit.SECONDS).callTimeout(120, TimeUnit.SECONDS).build(),
    private val fiscalMutationPermit: () -> Unit = {},
    private val fiscalBrainOverride: FiscalBrain? = null,
    private val httpTransportFactory: ((String) -> HttpTransport)? = null,
    private val credentialExpiryHorizon: Long = CredentialExpiryWarning.CREDENTIAL_EXPIRY_HORIZON_MILLIS,
    private val simulationFiscalBrain: FiscalBrain = SimulationFiscalBrain,
) {
    // Held only around authorizePausedRetry, so two authorizations never run through dispatcher()
    // at the same time.
    private val chain = Mutex()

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

}
