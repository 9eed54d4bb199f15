package sa.zalmetra.pos.backup

/** A copy the app manages: the stored handle, its folder and when it was last verified. */
data class ManagedBackup(val uri: String, val folder: String, val verifiedAt: Long)
