/*
 * Collects the activity view model's currentUser flow through UserLoginCollector, and run()
 * suspends for as long as that collection lasts.
 */
package sa.zalmetra.pos

import sa.zalmetra.pos.menu.MenuAutoConnect

/** يراقب تسجيل دخول المستخدم ويُبلغ MenuAutoConnect. */
internal class UserLoginWatcher(
    private val activity: MainActivity,
    private val menuAutoConnect: MenuAutoConnect,
) {
    suspend fun run() {
        activity.viewModel.currentUser.collect(UserLoginCollector(menuAutoConnect))
    }
}
