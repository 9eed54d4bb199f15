/*
 * Offers exactly two constants, RECORDED and SUPPLIER_DOCUMENT, with no fields or behaviour.
 */
package sa.zalmetra.pos.data

enum class SupplierDateBasis { RECORDED, SUPPLIER_DOCUMENT }
