/*
 * Assembles the printable facts for a fiscal sale invoice or its one credit note from stored
 * documents. receiptFacts loads the sale, picks the credit note when asked, passes it through
 * receiptFactsEffective, and reads amounts and seller fields from the document that comes back.
 * Outside PHASE_TWO the QR is encoded locally. In PHASE_TWO it is read from the stored signed
 * packet, optionally after sealing under the shared chain mutex.
 */
package sa.zalmetra.pos.zatca

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.printing.FiscalReceipt
import sa.zalmetra.pos.printing.ZatcaPhaseOneQr

// Builds the receipt facts for a sale invoice or its credit note. It loads the document, can seal
// the unit's pending documents, reads the QR, and gathers the amounts, seller address and the
// numbers of the original and the replaced document.
// Members used here but declared elsewhere in this class:
//   private fun dispatcher(): SimulationFiscalDispatcher
//   private suspend fun receiptFactsEffective(issuance: FiscalIssuance, entity: FiscalDocumentEntity): FiscalDocumentEntity
//   internal suspend fun environmentOf(unitId: String): ZatcaEnvironment
//   private fun printedAt(doc: FiscalDocumentEntity): Long
//   fun number(doc: FiscalDocumentEntity): String
//   private fun usesSaudiTime(doc: FiscalDocumentEntity): Boolean
class FiscalIssuance(
    internal val db: AppDatabase,
    private val chain: Mutex,
) {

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
        val doc = receiptFactsEffective(this, target)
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
            isCredit = doc.kind == "CREDIT",
            number = number(doc),
            sellerNameAr = seller.getString("nameAr"),
            sellerVat = seller.getString("vatNumber"),
            netMinor = doc.netMinor,
            taxMinor = doc.taxMinor,
            totalMinor = doc.totalMinor,
            roundingMinor = doc.roundingMinor,
            payableMinor = doc.payableMinor,
            issuedAtUtc = printedAt(doc),
            qrBase64 = qrBase64,
            simulation = doc.mode == "PHASE_TWO" &&
                environmentOf(doc.unitId) == ZatcaEnvironment.SIMULATION,
            originalNumber = if (doc.kind == "CREDIT")
                number(receiptFactsEffective(this,
                    requireNotNull(db.fiscalDocuments().document(requireNotNull(target.originalId))))) else null,
            creditReason = doc.reason.takeIf { doc.kind == "CREDIT" },
            replacesNumber = if (doc.id == target.id) null else
                number(requireNotNull(db.fiscalDocuments().document(
                    requireNotNull(db.fiscalCorrections().ofReplacement(doc.id)).rejectedDocumentId))),
            buyerAddressAr = listOf("street", "building", "district", "city", "postalCode")
                .map { seller.optString(it).trim() }
                .filter { it.isNotEmpty() }
                .joinToString("، "),
        )
    }
}
