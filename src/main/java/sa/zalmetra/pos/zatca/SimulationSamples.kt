/*
 * Builds unsigned UBL invoice XML samples for compliance checks against the simulation gateway.
 * required turns an invoice-type flag string into the list of sample kinds. unsigned checks its
 * inputs against that list and then joins one fixed single-line document for the chosen kind. The
 * supplier party comes from the given profile and address, while the standard-track buyer, the
 * amounts and the item are fixed. Nothing is kept between calls, so the output depends only on the
 * arguments.
 */
package sa.zalmetra.pos.zatca

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

object SimulationSamples {
    // The first digit of the invoice type enables standard documents, the second simplified ones.
    fun required(type: String): List<String> {
        // Only these three codes pass; any other throws IllegalArgumentException. Example: "1100"
        // yields STANDARD-INVOICE, STANDARD-CREDIT, STANDARD-DEBIT, SIMPLIFIED-INVOICE,
        // SIMPLIFIED-CREDIT, SIMPLIFIED-DEBIT in that order, while "0100" yields only the three
        // SIMPLIFIED kinds.
        require(type in setOf("0100", "1000", "1100"))
        return listOf("STANDARD" to (type[0] == '1'), "SIMPLIFIED" to (type[1] == '1'))
            .filter { it.second }
            .flatMap { (track, _) -> listOf("$track-INVOICE", "$track-CREDIT", "$track-DEBIT") }
    }

    /**
     * Returns the XML for one sample of the given kind; uuid, icv and pih are written into the
     * document as given, and now is the issue instant in epoch milliseconds.
     */
    fun unsigned(
        p: SimulationProfile,
        a: SimulationAddress,
        kind: String,
        uuid: String,
        icv: Long,
        pih: String,
        now: Long,
    ): String {
        p.validate()
        a.validate()
        // kind must be one that required yields for the profile's type, and uuid must already be
        // in the lowercase canonical form that UUID.toString produces, so an uppercase UUID fails.
        // icv must also be positive; any failure throws IllegalArgumentException.
        require(kind in required(p.invoiceType) && UUID.fromString(uuid).toString() == uuid && icv > 0)
        val standard = kind.startsWith("STANDARD")
        // The reference number is the base invoice's 1-based position in required. With type
        // "1100" a SIMPLIFIED note refers to SMCO-SIM-SIMPLIFIED-INVOICE-4, and with "0100" it
        // refers to SMCO-SIM-SIMPLIFIED-INVOICE-1. It equals that invoice's own ID only if the
        // invoice was built with icv equal to that position.
        val base = if (standard) "STANDARD-INVOICE" else "SIMPLIFIED-INVOICE"
        // Credit and debit notes refer back to the sample invoice of the same track.
        val reference = "SMCO-SIM-$base-${required(p.invoiceType).indexOf(base) + 1}"
        // Invoices, credit notes and debit notes get the UBL type codes 388, 381 and 383; since
        // kind has already passed the check, anything else here is an invoice.
        val typeCode = when {
            kind.endsWith("CREDIT") -> "381"
            kind.endsWith("DEBIT") -> "383"
            else -> "388"
        }
        // The instant is rendered in UTC with a literal Z suffix, so now = 0 gives date 1970-01-01
        // and time 00:00:00Z. The same date is reused as the delivery date.
        val zoned: ZonedDateTime = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC)
        val date = zoned.toLocalDate().toString()
        val time = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT).format(zoned) + "Z"
        // Only credit and debit notes carry the billing reference and, further down, the
        // instruction note; invoices leave both empty.
        val billing = if (kind.endsWith("INVOICE")) "" else
            "<cac:BillingReference><cac:InvoiceDocumentReference><cbc:ID>" + reference + "</cbc:ID></cac:InvoiceDocumentReference></cac:BillingReference>"
        // Standard samples name a fixed test buyer with a full address, while simplified ones send
        // an empty Party element.
        val customer = if (standard) unsignedParty(
            "عميل اختبار المحاكاة",
            "399999999800003",
            SimulationAddress("شارع الاختبار", "حي الاختبار", "الرياض", "1234", "12345", "1010010000"),
        ) else "<cac:Party/>"
        val payment = if (kind.endsWith("INVOICE")) "" else "<cbc:InstructionNote>تصحيح عينة اختبار الامتثال</cbc:InstructionNote>"
        // The standard and simplified tracks differ only here, in the name attribute of
        // InvoiceTypeCode, besides the buyer.
        val code = if (standard) "0100000" else "0200000"
        // The amounts are the same for every kind: one line of 10.00 taxed at 15 percent gives
        // 1.50 VAT and 11.50 payable.
        return "<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\" xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\" xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">" +
            "<cbc:ProfileID>reporting:1.0</cbc:ProfileID><cbc:ID>SMCO-SIM-$kind-$icv</cbc:ID><cbc:UUID>$uuid</cbc:UUID>" +
            "<cbc:IssueDate>$date</cbc:IssueDate><cbc:IssueTime>$time</cbc:IssueTime><cbc:InvoiceTypeCode name=\"$code\">$typeCode</cbc:InvoiceTypeCode>" +
            "<cbc:DocumentCurrencyCode>SAR</cbc:DocumentCurrencyCode><cbc:TaxCurrencyCode>SAR</cbc:TaxCurrencyCode>$billing" +
            "<cac:AdditionalDocumentReference><cbc:ID>ICV</cbc:ID><cbc:UUID>$icv</cbc:UUID></cac:AdditionalDocumentReference>" +
            "<cac:AdditionalDocumentReference><cbc:ID>PIH</cbc:ID><cac:Attachment><cbc:EmbeddedDocumentBinaryObject mimeCode=\"text/plain\">${pih.escape()}</cbc:EmbeddedDocumentBinaryObject></cac:Attachment></cac:AdditionalDocumentReference>" +
            "<cac:AccountingSupplierParty>${unsignedParty(p.legalName, p.vat, a)}</cac:AccountingSupplierParty>" +
            "<cac:AccountingCustomerParty>$customer</cac:AccountingCustomerParty><cac:Delivery><cbc:ActualDeliveryDate>$date</cbc:ActualDeliveryDate></cac:Delivery>" +
            "<cac:PaymentMeans><cbc:PaymentMeansCode>10</cbc:PaymentMeansCode>$payment</cac:PaymentMeans>" +
            "<cac:TaxTotal><cbc:TaxAmount currencyID=\"SAR\">1.50</cbc:TaxAmount></cac:TaxTotal>" +
            "<cac:TaxTotal><cbc:TaxAmount currencyID=\"SAR\">1.50</cbc:TaxAmount><cac:TaxSubtotal><cbc:TaxableAmount currencyID=\"SAR\">10.00</cbc:TaxableAmount><cbc:TaxAmount currencyID=\"SAR\">1.50</cbc:TaxAmount><cac:TaxCategory><cbc:ID>S</cbc:ID><cbc:Percent>15.00</cbc:Percent><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:TaxCategory></cac:TaxSubtotal></cac:TaxTotal>" +
            "<cac:LegalMonetaryTotal><cbc:LineExtensionAmount currencyID=\"SAR\">10.00</cbc:LineExtensionAmount><cbc:TaxExclusiveAmount currencyID=\"SAR\">10.00</cbc:TaxExclusiveAmount><cbc:TaxInclusiveAmount currencyID=\"SAR\">11.50</cbc:TaxInclusiveAmount><cbc:AllowanceTotalAmount currencyID=\"SAR\">0.00</cbc:AllowanceTotalAmount><cbc:PrepaidAmount currencyID=\"SAR\">0.00</cbc:PrepaidAmount><cbc:PayableRoundingAmount currencyID=\"SAR\">0.00</cbc:PayableRoundingAmount><cbc:PayableAmount currencyID=\"SAR\">11.50</cbc:PayableAmount></cac:LegalMonetaryTotal>" +
            "<cac:InvoiceLine><cbc:ID>1</cbc:ID><cbc:InvoicedQuantity unitCode=\"PCE\">1.000</cbc:InvoicedQuantity><cbc:LineExtensionAmount currencyID=\"SAR\">10.00</cbc:LineExtensionAmount><cac:TaxTotal><cbc:TaxAmount currencyID=\"SAR\">1.50</cbc:TaxAmount><cbc:RoundingAmount currencyID=\"SAR\">11.50</cbc:RoundingAmount></cac:TaxTotal><cac:Item><cbc:Name>صنف اختبار الامتثال</cbc:Name><cac:ClassifiedTaxCategory><cbc:ID>S</cbc:ID><cbc:Percent>15.00</cbc:Percent><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:ClassifiedTaxCategory></cac:Item><cac:Price><cbc:PriceAmount currencyID=\"SAR\">10.00</cbc:PriceAmount></cac:Price></cac:InvoiceLine></Invoice>"
    }

    /**
     * Builds the PostalAddress fragment with the country code fixed to SA; the street, district
     * and city names pass through escape.
     */
    private fun unsignedAddress(a: SimulationAddress) =
        "<cac:PostalAddress><cbc:StreetName>${a.street.escape()}</cbc:StreetName><cbc:BuildingNumber>${a.building}</cbc:BuildingNumber><cbc:CitySubdivisionName>${a.district.escape()}</cbc:CitySubdivisionName><cbc:CityName>${a.city.escape()}</cbc:CityName><cbc:PostalZone>${a.postal}</cbc:PostalZone><cac:Country><cbc:IdentificationCode>SA</cbc:IdentificationCode></cac:Country></cac:PostalAddress>"

    /**
     * Puts the address's registration number, its postal address, the VAT number and the escaped
     * legal name into one Party element, which is used for the supplier and for the standard
     * buyer.
     */
    private fun unsignedParty(name: String, vat: String, a: SimulationAddress) =
        "<cac:Party><cac:PartyIdentification><cbc:ID schemeID=\"CRN\">${a.registration}</cbc:ID></cac:PartyIdentification>${unsignedAddress(a)}" +
            "<cac:PartyTaxScheme><cbc:CompanyID>$vat</cbc:CompanyID><cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme></cac:PartyTaxScheme>" +
            "<cac:PartyLegalEntity><cbc:RegistrationName>${name.escape()}</cbc:RegistrationName></cac:PartyLegalEntity></cac:Party>"

    // Escapes XML special characters for element text and attribute values.
    private fun String.escape() =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
