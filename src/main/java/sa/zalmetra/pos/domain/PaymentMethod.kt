/*
 * Lists the payment methods, each with a display label passed through tr.
 */
package sa.zalmetra.pos.domain

import sa.zalmetra.shared.tr

enum class PaymentMethod(val label: String) {
    CASH(tr("نقدي")),
    CARD(tr("شبكة")),
    TRANSFER(tr("تحويل")),
    CREDIT(tr("آجل")),
}
