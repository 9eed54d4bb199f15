package sa.zalmetra.pos.followup

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.UserEntity

/** The branch workspace on a device with no licence: link, refresh, upload and the catalogue job stop at the grant. */
@RunWith(RobolectricTestRunner::class)
class CustomerWorkspaceTest {
    private val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
    private val c = app.container
    private val link = File(FollowupFiles(app).folder, "workspace.enc")
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
    private fun admin(permissions: String = "FOLLOWUP_ACCESS,USERS,PRODUCTS") = io {
        c.database.securityDao().upsertUser(UserEntity("admin", "admin", displayName = "Admin", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = permissions))
    }
    private fun outboxExists() = WorkspaceLedger.configured(c.database.openHelper.readableDatabase)

    @Test
    fun linkRefreshAndUploadAreRefusedWithoutTheGrant() {
        admin()
        val workspace = c.customerWorkspace
        val status = workspace.syncStatus.value
        listOf<suspend () -> Any?>(
            { workspace.start("admin") }, { workspace.finish("admin") }, { workspace.refresh("admin") }, { workspace.uploadLocalCatalog("admin") },
        ).forEach { job -> assertEquals("يلزم اشتراك متابعة سارٍ", assertThrows(IllegalStateException::class.java) { io { job() } }.message) }
        // No pairing token stored, no ledger tables made, nothing changed on screen.
        assertFalse(link.exists())
        assertFalse(workspace.configured() || workspace.waitingForApproval() || workspace.linked.value)
        assertFalse(outboxExists())
        assertEquals(status, workspace.syncStatus.value)
    }

    @Test
    fun anAdminWithoutProductRightsIsRefusedBeforeTheLicenceIsAsked() {
        admin("FOLLOWUP_ACCESS,USERS")
        val error = assertThrows(IllegalStateException::class.java) { io { c.customerWorkspace.start("admin") } }
        assertEquals("يلزم مدير بصلاحيات المتابعة والأجهزة والأصناف", error.message)
        assertFalse(link.exists())
    }

    @Test
    fun theCatalogueJobStopsAtTheGrantAndLeavesNoOutbox() {
        admin()
        // A stored link, so the job's refresh goes past "not linked" to the stored actor and the grant.
        FollowupFiles(app).writeEncrypted(link, JSONObject().put("token", "t").put("branch", "b1").put("actor", "admin").put("label", "Shop"))
        val shadow = runToEnd(Robolectric.buildService(CustomerCatalogJob::class.java).create().get(), 7391)
        // The refusal is a failed refresh: the scheduler is asked to retry, and no catalogue or outbox was made.
        assertTrue(shadow.isRescheduleNeeded)
        assertFalse(outboxExists())
        assertEquals("بانتظار أول مزامنة", c.customerWorkspace.syncStatus.value)
    }
}
