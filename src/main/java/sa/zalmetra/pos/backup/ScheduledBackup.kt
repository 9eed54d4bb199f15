/*
 * Runs backups into a folder the user picked through the document tree and keeps the schedule, the
 * last result and a JSON list of managed copies in private SharedPreferences. configure and runNow
 * first check that the user is active and holds the backup permission. runDue, which runNow calls
 * with force set, creates a uniquely named zip, exports and verifies it, records it and then
 * prunes older copies. A Mutex keeps configure and runDue from running at the same time, and
 * status is reread from preferences after each change.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class ScheduledBackup(private val context: Context, private val db: AppDatabase, private val backup: BackupService) {
    private val prefs = context.getSharedPreferences("scheduled-backup",Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(read())
    val status = mutable.asStateFlow()
    private fun read() = BackupStatus(prefs.getInt("days",0), prefs.getString("folder","") ?: "", prefs.getBoolean("reminder",true), prefs.getLong("success",0), prefs.getString("file","") ?: "", prefs.getString("error","") ?: "")

    /**
     * A missing user, an inactive user or one without the permission makes require throw
     * IllegalArgumentException carrying the Arabic message.
     */
    private suspend fun authorize(userId: String){ val user=db.securityDao().findUserById(userId); require(user?.isActive==true && AccessControl.has(user,AppPermission.BACKUP)){"لا تملك صلاحية النسخ الاحتياطي"} }
    suspend fun configure(userId:String,days:Int,folder:String,reminder:Boolean)=mutex.withLock{
        // Only 0, 1, 7 or 30 days pass. When days is not 0, the folder must be a tree URI with a
        // persisted read and write grant, so an unpersisted pick is rejected before anything is
        // saved.
        authorize(userId); require(days in setOf(0,1,7,30)); if(days>0){val uri=Uri.parse(folder); require(DocumentsContract.isTreeUri(uri)&&context.contentResolver.persistedUriPermissions.any{it.uri==uri&&it.isReadPermission&&it.isWritePermission}){"اختر مجلدًا واسمح بالوصول إليه أولًا"}}
        // commit writes synchronously, and check throws if the write fails, so the status and the
        // job are never updated for settings that were not saved.
        check(prefs.edit().putInt("days",days).putString("folder",folder).putBoolean("reminder",reminder).commit())
        if(reminder) BackupReminderPreferences(context).enable(userId); mutable.value=read(); BackupJob.schedule(context,days>0)
    }
    suspend fun runNow(userId:String){authorize(userId); runDue(true)}
    suspend fun runDue(force:Boolean=false)=mutex.withLock{
        // An unforced run returns when backups are off or not yet due. A forced run skips both
        // checks but still needs a folder.
        val config=read(); if(!force){ if(config.days==0 || !due(config.lastSuccess,config.days,System.currentTimeMillis())) return@withLock }
        require(config.folder.isNotBlank()){"اختر مجلد النسخ الاحتياطي أولًا"}
        // busy is set only in the flow and never stored; finally clears it by rereading
        // preferences.
        mutable.value=config.copy(busy=true); var created:Uri?=null
        // On any failure the partial document is deleted. Cancellation is rethrown without
        // recording anything, and other exceptions store at most 250 characters of their message.
        try{
            val tree=Uri.parse(config.folder); val parent=DocumentsContract.buildDocumentUriUsingTree(tree,DocumentsContract.getTreeDocumentId(tree))
            val name="SMCO-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}-${UUID.randomUUID().toString().take(8)}.zip"
            created=requireNotNull(DocumentsContract.createDocument(context.contentResolver,parent,"application/zip",name))
            // The new copy joins the managed list only after verification succeeds.
            backup.export(created); backup.verifyExport(created); val verified=System.currentTimeMillis(); val copies=managedRecords()+ManagedBackup(created.toString(),config.folder,verified)
            check(prefs.edit().putLong("success",verified).putString("file",created.toString()).putString("managed-copies",encode(copies)).remove("error").commit())
            pruneVerified(copies,config.folder)
        }catch(error:CancellationException){created?.let{runCatching{DocumentsContract.deleteDocument(context.contentResolver,it)}}; throw error}catch(error:Exception){created?.let{runCatching{DocumentsContract.deleteDocument(context.contentResolver,it)}}; prefs.edit().putString("error",error.message?.take(250)?:"تعذر حفظ النسخة").commit(); throw error}finally{mutable.value=read()}
    }
    /**
     * Malformed JSON or a missing key yields an empty list, so earlier copies are forgotten rather
     * than failing the run.
     */
    private fun managedRecords():List<ManagedBackup> = runCatching{ val array=org.json.JSONArray(prefs.getString("managed-copies","[]")); List(array.length()){array.getJSONObject(it).run{ManagedBackup(getString("uri"),getString("folder"),getLong("verifiedAt"))}} }.getOrElse{emptyList()}
    private fun encode(records:List<ManagedBackup>)=org.json.JSONArray().apply{records.forEach{put(org.json.JSONObject().put("uri",it.uri).put("folder",it.folder).put("verifiedAt",it.verifiedAt))}}.toString()
    // Deletes obsolete copies; records of copies that could not be deleted are kept for a later retry.
    private fun pruneVerified(records:List<ManagedBackup>,folder:String){
        val deleted=mutableSetOf<String>(); var failed=false
        // A delete that returns false or throws counts as a failure, and its record stays.
        BackupRetention.obsolete(records,folder).forEach{copy -> val ok=runCatching{DocumentsContract.deleteDocument(context.contentResolver,Uri.parse(copy.uri))}.getOrDefault(false); if(ok) deleted.add(copy.uri) else failed=true}
        // Errors here are swallowed, so the success already committed for the new copy stands.
        runCatching{ val remaining=records.filterNot{it.uri in deleted}; prefs.edit().putString("managed-copies",encode(remaining)).also{edit -> if(failed)edit.putString("error","النسخة الجديدة سليمة؛ تعذر تنظيف بعض النسخ القديمة، ستتم إعادة المحاولة لاحقًا")}.commit() }
    }
    /**
     * With days=7, last=0 is due, and now<last also counts as due. With last=1_000,
     * now=605_801_000 is due because the gap is exactly 604_800_000.
     */
    companion object { fun due(last:Long,days:Int,now:Long)= days>0 && (last<=0||now<last||now-last>=days*86_400_000L) }
}
