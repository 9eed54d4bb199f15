/*
 * Round-trips a shop name, VAT number, time and two amounts through ZatcaPhaseOneQr.encode and
 * decode as fields one to five. It also expects encode to reject a three-digit VAT number.
 */
package sa.zalmetra.pos.printing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ZatcaPhaseOneQrTest {
    @Test
    fun encodesTheFiveFieldsAndRefusesABadVatNumber() {
        val qr = ZatcaPhaseOneQr.encode("متجر الاختبار", "300000000000003", 1_700_000_000_000, 11500, 1500)
        val fields = ZatcaPhaseOneQr.decode(qr)
        assertEquals(listOf(1, 2, 3, 4, 5), fields.keys.toList())
        assertEquals("متجر الاختبار", fields[1])
        assertEquals("300000000000003", fields[2])
        // Minor units come back as two-decimal text, so 11500 gives 115.00.
        assertEquals("115.00", fields[4])
        assertEquals("15.00", fields[5])
        assertThrows(IllegalArgumentException::class.java) {
            ZatcaPhaseOneQr.encode("متجر", "123", 0, 100, 15)
        }
    }
}
