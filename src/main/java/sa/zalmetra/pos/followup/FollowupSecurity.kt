/*
 * Hashing, Base64 and token helpers. sha256 yields 64 lowercase hex characters, and Base64 uses
 * the standard alphabet without line breaks. Tokens are 32 random bytes, URL-safe and unpadded.
 */
package sa.zalmetra.pos.followup

import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

fun String.sha256():String=MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString(""){"%02x".format(Locale.ROOT,it)}
fun ByteArray.b64():String=Base64.encodeToString(this,Base64.NO_WRAP)
fun String.unbase64():ByteArray=Base64.decode(this,Base64.NO_WRAP)
fun randomToken():String{val b=ByteArray(32);SecureRandom().nextBytes(b);return Base64.encodeToString(b,Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)}
// The same helpers called as plain functions; JvmName keeps them apart from the extensions.
@JvmName("sha256Of") fun sha256(value:String):String=value.sha256()
@JvmName("b64Of") fun b64(value:ByteArray):String=value.b64()
@JvmName("unbase64Of") fun unbase64(value:String):ByteArray=value.unbase64()
