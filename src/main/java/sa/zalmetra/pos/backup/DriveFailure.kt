/*
 * IOException carrying a status code; 401, 403 and 429 each get a specific message, and every
 * other status gets a generic one.
 */
package sa.zalmetra.pos.backup

import java.io.IOException

class DriveFailure(val status: Int) : IOException(
    when (status) {
        401 -> "أعد ربط حساب Google من إعدادات النسخ"
        403 -> "تحقق من صلاحية Google Drive ومساحة حسابك وإعداد الربط"
        429 -> "Google Drive مشغول؛ ستتم إعادة المحاولة لاحقًا"
        else -> "تعذر إكمال عملية Google Drive؛ ستبقى النسخة السابقة محفوظة"
    }
)
