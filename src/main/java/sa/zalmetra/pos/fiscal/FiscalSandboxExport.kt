/*
 * Builds the unsigned UBL 2.1 invoice of one stored phase-two fiscal document, in the layout of
 * SimulationSamples.unsigned: cbc/cac prefixes, an ICV reference for the signer to fill, the PIH
 * given, then seller, buyer, delivery, payment means, VAT totals, monetary totals and lines. The
 * document id is the UUID; number, type code, transaction code, payment means, time zone and an
 * optional issue date come from phaseTwoJson. Amounts are minor units written with two decimals.
 */
package sa.zalmetra.pos.fiscal

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.data.AppDatabase

class FiscalSandboxExport(private val db: AppDatabase) {
    suspend fun build(documentId: String, pih: String): String {
        val doc = requireNotNull(db.fiscalDocuments().document(documentId)) { "Fiscal document not found" }
        val lines = db.fiscalDocuments().lines(documentId).sortedBy { it.ordinal }
        require(lines.isNotEmpty())
        val phaseTwo = JSONObject(doc.phaseTwoJson)
        val standard = doc.subtype == "STANDARD"
        // Riyadh documents carry local time; others UTC with a Z suffix.
        val saudi = phaseTwo.optString("issueTimeZone") == "Asia/Riyadh"
        val zoned = Instant.ofEpochMilli(doc.issuedAtUtc).atZone(if (saudi) ZoneId.of("Asia/Riyadh") else ZoneOffset.UTC)
        val date = phaseTwo.optString("issueDate").ifBlank { zoned.toLocalDate().toString() }
        val time = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT).format(zoned) + if (saudi) "" else "Z"
        val billing = doc.originalId?.let { db.fiscalDocuments().document(it) }?.let {
            "<cac:BillingReference><cac:InvoiceDocumentReference><cbc:ID>${number(it).escape()}</cbc:ID></cac:InvoiceDocumentReference></cac:BillingReference>"
        }.orEmpty()
        // Credit and debit notes state their reason.
        val note = if (doc.kind == "INVOICE") "" else "<cbc:InstructionNote>${doc.reason.escape()}</cbc:InstructionNote>"
        val means = (phaseTwo.optJSONArray("paymentMeans") ?: JSONArray().put("10")).let { array ->
            (0 until array.length()).joinToString("") { "<cac:PaymentMeans><cbc:PaymentMeansCode>${array.getString(it)}</cbc:PaymentMeansCode>$note</cac:PaymentMeans>" }
        }
        val buyer = JSONObject(doc.buyerJson).let { if (it.optString("nameAr").isBlank()) "<cac:Party/>" else party(it) }
        val breakdown = JSONArray(doc.taxBreakdownJson)
        val subtotals = (0 until breakdown.length()).map { breakdown.getJSONObject(it) }.joinToString("") {
            "<cac:TaxSubtotal><cbc:TaxableAmount currencyID=\"SAR\">${it.getLong("taxableMinor").amount()}</cbc:TaxableAmount>" +
                "<cbc:TaxAmount currencyID=\"SAR\">${it.getLong("taxMinor").amount()}</cbc:TaxAmount>" +
                category(it.getString("category"), it.opt("rateBasisPoints") as? Int, it.optString("reasonCode"), it.optString("reason")) + "</cac:TaxSubtotal>"
        }
        val items = lines.joinToString("") { line ->
            "<cac:InvoiceLine><cbc:ID>${line.ordinal + 1}</cbc:ID><cbc:InvoicedQuantity unitCode=\"${line.unitCode}\">${BigDecimal.valueOf(line.quantityMilli, 3).toPlainString()}</cbc:InvoicedQuantity>" +
                "<cbc:LineExtensionAmount currencyID=\"SAR\">${line.lineNetMinor.amount()}</cbc:LineExtensionAmount>" +
                "<cac:TaxTotal><cbc:TaxAmount currencyID=\"SAR\">${line.lineVatMinor.amount()}</cbc:TaxAmount><cbc:RoundingAmount currencyID=\"SAR\">${Math.addExact(line.lineNetMinor, line.lineVatMinor).amount()}</cbc:RoundingAmount></cac:TaxTotal>" +
                "<cac:Item><cbc:Name>${line.nameAr.escape()}</cbc:Name>" +
                category(line.category, line.rateBasisPoints, line.reasonCode, line.reason).replace("TaxCategory", "ClassifiedTaxCategory") + "</cac:Item>" +
                "<cac:Price><cbc:PriceAmount currencyID=\"SAR\">${line.netUnitPrice}</cbc:PriceAmount></cac:Price></cac:InvoiceLine>"
        }
        return "<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\" xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\" xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">" +
            "<cbc:ProfileID>reporting:1.0</cbc:ProfileID><cbc:ID>${number(doc).escape()}</cbc:ID><cbc:UUID>${doc.id}</cbc:UUID>" +
            "<cbc:IssueDate>$date</cbc:IssueDate><cbc:IssueTime>$time</cbc:IssueTime>" +
            "<cbc:InvoiceTypeCode name=\"${if (standard) "0100000" else phaseTwo.optString("transactionCode", "0200000")}\">${phaseTwo.optString("typeCode", "388")}</cbc:InvoiceTypeCode>" +
            "<cbc:DocumentCurrencyCode>${doc.currency}</cbc:DocumentCurrencyCode><cbc:TaxCurrencyCode>${doc.taxCurrency}</cbc:TaxCurrencyCode>$billing" +
            "<cac:AdditionalDocumentReference><cbc:ID>ICV</cbc:ID><cbc:UUID>${doc.number}</cbc:UUID></cac:AdditionalDocumentReference>" +
            "<cac:AdditionalDocumentReference><cbc:ID>PIH</cbc:ID><cac:Attachment><cbc:EmbeddedDocumentBinaryObject mimeCode=\"text/plain\">${pih.escape()}</cbc:EmbeddedDocumentBinaryObject></cac:Attachment></cac:AdditionalDocumentReference>" +
            "<cac:AccountingSupplierParty>${party(JSONObject(doc.sellerJson))}</cac:AccountingSupplierParty>" +
            "<cac:AccountingCustomerParty>$buyer</cac:AccountingCustomerParty><cac:Delivery><cbc:ActualDeliveryDate>${doc.supplyDate}</cbc:ActualDeliveryDate></cac:Delivery>" +
            means +
            "<cac:TaxTotal><cbc:TaxAmount currencyID=\"SAR\">${doc.taxMinor.amount()}</cbc:TaxAmount></cac:TaxTotal>" +
            "<cac:TaxTotal><cbc:TaxAmount currencyID=\"SAR\">${doc.taxMinor.amount()}</cbc:TaxAmount>$subtotals</cac:TaxTotal>" +
            "<cac:LegalMonetaryTotal><cbc:LineExtensionAmount currencyID=\"SAR\">${FiscalMath.sum(lines.map { it.lineNetMinor }).amount()}</cbc:LineExtensionAmount>" +
            "<cbc:TaxExclusiveAmount currencyID=\"SAR\">${doc.netMinor.amount()}</cbc:TaxExclusiveAmount><cbc:TaxInclusiveAmount currencyID=\"SAR\">${doc.totalMinor.amount()}</cbc:TaxInclusiveAmount>" +
            "<cbc:AllowanceTotalAmount currencyID=\"SAR\">${FiscalMath.sum(lines.map { it.documentAllowanceMinor }).amount()}</cbc:AllowanceTotalAmount><cbc:PrepaidAmount currencyID=\"SAR\">0.00</cbc:PrepaidAmount>" +
            "<cbc:PayableRoundingAmount currencyID=\"SAR\">${doc.roundingMinor.amount()}</cbc:PayableRoundingAmount><cbc:PayableAmount currencyID=\"SAR\">${doc.payableMinor.amount()}</cbc:PayableAmount></cac:LegalMonetaryTotal>" +
            items + "</Invoice>"
    }

    private fun number(doc: FiscalDocumentEntity) =
        runCatching { JSONObject(doc.phaseTwoJson).optString("documentNumber") }.getOrNull()?.takeIf { it.isNotBlank() } ?: doc.number.toString()

    // A party from the stored FiscalParty JSON; blank fields are left out.
    private fun party(p: JSONObject): String {
        fun element(name: String, key: String) = p.optString(key).takeIf { it.isNotBlank() }?.let { "<cbc:$name>${it.escape()}</cbc:$name>" }.orEmpty()
        val id = p.optString("identifier").takeIf { it.isNotBlank() }?.let {
            "<cac:PartyIdentification><cbc:ID schemeID=\"${p.optString("identifierScheme").escape()}\">${it.escape()}</cbc:ID></cac:PartyIdentification>"
        }.orEmpty()
        val tax = p.optString("vatNumber").takeIf { it.isNotBlank() }?.let {
            "<cac:PartyTaxScheme><cbc:CompanyID>${it.escape()}</cbc:CompanyID><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:PartyTaxScheme>"
        }.orEmpty()
        return "<cac:Party>$id<cac:PostalAddress>${element("StreetName", "street")}${element("BuildingNumber", "building")}" +
            "${element("CitySubdivisionName", "district")}${element("CityName", "city")}${element("PostalZone", "postalCode")}" +
            "<cac:Country><cbc:IdentificationCode>${p.optString("country", "SA").escape()}</cbc:IdentificationCode></cac:Country></cac:PostalAddress>$tax" +
            "<cac:PartyLegalEntity><cbc:RegistrationName>${p.optString("nameAr").escape()}</cbc:RegistrationName></cac:PartyLegalEntity></cac:Party>"
    }

    private fun category(code: String, rate: Int?, reasonCode: String, reason: String) =
        "<cac:TaxCategory><cbc:ID>$code</cbc:ID><cbc:Percent>${BigDecimal.valueOf((rate ?: 0).toLong(), 2).toPlainString()}</cbc:Percent>" +
            (if (reasonCode.isNotBlank()) "<cbc:TaxExemptionReasonCode>${reasonCode.escape()}</cbc:TaxExemptionReasonCode><cbc:TaxExemptionReason>${reason.escape()}</cbc:TaxExemptionReason>" else "") +
            "<cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:TaxCategory>"

    private fun Long.amount() = BigDecimal.valueOf(this, 2).toPlainString()

    private fun String.escape() =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
