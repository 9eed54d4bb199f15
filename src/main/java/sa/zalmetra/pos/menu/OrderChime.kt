/*
 * Plays the new-order sound and keeps its settings in the shared appearance preferences. These are
 * an on switch that defaults to true and a chosen sound URI.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

object OrderChime {
    private const val ENABLED = "order_sound_enabled"
    private const val SOUND = "order_sound_uri"

    private fun prefs(context: Context) = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, true)
    fun setEnabled(context: Context, value: Boolean) = prefs(context).edit().putBoolean(ENABLED, value).apply()

    fun sound(context: Context): Uri {
        val saved = prefs(context).getString(SOUND, null)?.let(Uri::parse)
        // With nothing saved, the system default notification sound is used.
        return saved ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    fun setSound(context: Context, uri: Uri?) = prefs(context).edit().apply {
        // Passing null deletes the key, so sound() falls back to the default.
        if (uri == null) remove(SOUND) else putString(SOUND, uri.toString())
    }.apply()

    /**
     * Empty string when no ringtone resolves or the lookup throws.
     */
    fun title(context: Context): String = runCatching {
        RingtoneManager.getRingtone(context, sound(context))?.getTitle(context)
    }.getOrNull() ?: ""

    fun play(context: Context, test: Boolean = false) {
        // test bypasses the enabled switch, so a preview plays even when order sounds are off.
        if (!test && !enabled(context)) return
        // Any failure while loading or playing the ringtone is swallowed.
        runCatching {
            RingtoneManager.getRingtone(context.applicationContext, sound(context))?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                play()
            }
        }
    }
}
