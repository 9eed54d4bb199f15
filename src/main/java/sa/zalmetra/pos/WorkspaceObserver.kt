/*
 * Drives ForegroundWatcher from the workspace's linked flow.
 */
package sa.zalmetra.pos

import kotlinx.coroutines.flow.collectLatest
import sa.zalmetra.pos.followup.CustomerWorkspace

/** يتابع حالة ربط مساحة العميل ويُبقي heartbeat الظهور ما دامت مرتبطة. */
internal class WorkspaceObserver(private val activity: MainActivity) {
    suspend fun run() {
        val workspace = (activity.application as SmcoPosApplication).container.customerWorkspace
        // collectLatest cancels the previous, never-ending heartbeat when a new value arrives, so
        // an unlink stops it.
        workspace.linked.collectLatest { ForegroundWatcher(workspace).onForeground(it) }
    }
}
