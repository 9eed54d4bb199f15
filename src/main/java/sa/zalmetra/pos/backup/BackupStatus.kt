/*
 * Immutable backup state; the defaults mean no recorded success, reminder on, idle.
 */
package sa.zalmetra.pos.backup

data class BackupStatus(val days:Int=0,val folder:String="",val reminder:Boolean=true,val lastSuccess:Long=0,val lastFile:String="",val error:String="",val busy:Boolean=false)
