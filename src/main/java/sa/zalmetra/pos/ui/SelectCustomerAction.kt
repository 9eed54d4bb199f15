/*
 * Sets the shared customer state to the given client whenever this action is invoked, for example
 * from a selection click.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.CustomerEntity

@Suppress("ktlint:standard:function-naming")
internal class SelectCustomerAction(
    private val client: CustomerEntity,
    private val customerState: MutableState<CustomerEntity>
) : () -> Unit {
    override fun invoke() {
        customerState.value = client
    }
}
