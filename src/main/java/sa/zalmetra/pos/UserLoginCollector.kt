/*
 * Adapts the current-user flow for MenuAutoConnect: each emitted user is reduced to its id, and a
 * null user becomes a null id.
 */
package sa.zalmetra.pos

import kotlinx.coroutines.flow.FlowCollector
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.menu.MenuAutoConnect

/** يُبلغ القوائم عند كل تغيير للمستخدم الحالي. */
internal class UserLoginCollector(private val menuAutoConnect: MenuAutoConnect) : FlowCollector<UserEntity?> {
    override suspend fun emit(value: UserEntity?) {
        menuAutoConnect.onLogin(value?.id)
    }
}
