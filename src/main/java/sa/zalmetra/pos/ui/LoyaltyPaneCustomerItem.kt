/*
 * Renders one customer row of a lazy list as a clickable card showing loyalty progress. It picks
 * the customer by index, totals that customer's entries for the configured program, and picks the
 * threshold from the config mode. It then passes balance, threshold and remaining units to
 * LoyaltyPaneCardContent, and gives customerDelegate to the click handler.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.LoyaltyEntryEntity

private class LoyaltyPaneCustomerItem(
    private val items: List<CustomerEntity>,
    private val byCustomer: Map<String, List<LoyaltyEntryEntity>>,
    private val config: LoyaltyConfigEntity,
    private val customerDelegate: MutableState<CustomerEntity?>,
    private val invoices: Map<String, LoyaltyPaneCustomerItemInvoice>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val customer = items[index]
        // Entries from other loyalty programs are dropped, and a customer with no entries gets an
        // empty list.
        val entries = byCustomer[customer.id].orEmpty().filter { it.programId == config.programId }
        // A negative sum is clamped to zero, e.g. units 5 and -8 give 0.
        val balance = entries.sumOf { it.units }.coerceAtLeast(0)
        val threshold =
            if (config.mode == "SPEND") {
                config.spendThresholdMinor
            } else {
                config.invoiceThreshold
            }
        // Units still needed to reach the next reward
        val remaining = threshold - (balance % threshold)

        Card(
            onClick = remember(customer) { LoyaltyPaneCustomerClick(customer, customerDelegate) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            LoyaltyPaneCardContent(customer, invoices, config, balance, threshold, remaining)
        }
    }
}
