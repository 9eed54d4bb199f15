/*
 * IllegalStateException with a fixed message, the same text DriveFailure uses for status 401.
 */
package sa.zalmetra.pos.backup

class DriveReauthorization : IllegalStateException("أعد ربط حساب Google من إعدادات النسخ")
