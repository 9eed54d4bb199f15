/*
 * Orders customers by current balance, largest first, by swapping the arguments to compareValues.
 */
package sa.zalmetra.pos.reporting

import sa.zalmetra.pos.data.CustomerEntity

private class CustomerBalanceDescendingComparator : Comparator<CustomerEntity> {
    override fun compare(a: CustomerEntity, b: CustomerEntity): Int = compareValues(b.currentBalanceMinor, a.currentBalanceMinor)
}
