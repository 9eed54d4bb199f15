/*
 * Translates Arabic keys into the active language and fills numbered {n} placeholders from the
 * arguments. It also offers a button that flips the language.
 */
package sa.zalmetra.shared

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val placeholderPattern = Regex("""\{(\d+)\}""")

// Arabic is the source of truth. English text is selected only from the englishStrings
// dictionary; a missing key falls back to the Arabic text.

fun tr(key: String, vararg arguments: Any): String =
    trInLanguage(AppLanguage.english, key, *arguments)

fun trInLanguage(english: Boolean, key: String, vararg arguments: Any): String {
    val template = if (english) englishStrings[key] ?: key else key
    if (arguments.isEmpty()) return template
    // Each {n} takes arguments[n]. An index past the end leaves the placeholder as written, so a
    // key "{0}-{2}" with the single argument 5 gives "5-{2}".
    return placeholderPattern.replace(template) { match ->
        arguments.getOrNull(match.groupValues[1].toInt())?.toString() ?: match.value
    }
}

/**
 * A null or blank English name falls back to the Arabic one, even in English mode.
 */
fun localizedName(arabic: String, english: String?): String =
    if (AppLanguage.english && !english.isNullOrBlank()) english else arabic

@Composable
fun LanguageButton() {
    val context = LocalContext.current
    TextButton(onClick = { AppLanguage.toggle(context) }) {
        Text(if (AppLanguage.english) "AR" else "EN")
    }
}

// English texts by their Arabic key: the sign-in screen and the sale screen's header, cart and
// payment buttons. Any other key shows its Arabic text.
private val englishStrings: Map<String, String> = mapOf(
    // Sign-in and first account
    "شعار SMCO" to "SMCO logo",
    "نسيت كلمة المرور" to "Forgot password",
    "مساعدة الدخول" to "Sign-in help",
    "تبديل اللغة" to "Switch language",
    "تبديل المستخدم" to "Switch user",
    "اختيار الموظف" to "Employee",
    "الرقم السري" to "PIN",
    "رقم سري جديد" to "New PIN",
    "تأكيد الرقم السري" to "Confirm PIN",
    "تسجيل دخول تلقائي على هذا الجهاز" to "Sign in automatically on this device",
    "دخول" to "Sign in",
    "أهلًا بك في SMCO" to "Welcome to SMCO",
    "نظام نقاط البيع" to "Point of sale system",
    "أنشئ حسابك وابدأ إدارة مبيعاتك بسهولة" to "Create your account and start managing your sales with ease",
    "الرقمان غير متطابقين" to "The PINs do not match",
    "اختر رقمًا سريًا من 4 إلى 12 رقمًا" to "Choose a PIN of 4 to 12 digits",
    "إنشاء الحساب" to "Create the account",
    "إنشاء حساب" to "Create account",
    // Sale screen header
    "نقطة البيع" to "Point of sale",
    "البيع" to "Sales",
    "إغلاق القائمة" to "Close menu",
    "البحث عن صنف" to "Search for an item",
    "بحث عن صنف" to "Search for an item",
    "بحث" to "Search",
    "الاسم أو الباركود أو رقم الصنف" to "Name, barcode or item number",
    "مسح البحث والتصفية" to "Clear search and filter",
    "عرض النتائج" to "Show results",
    "الباركود" to "Barcode",
    "إضافة الصنف بالباركود" to "Add item by barcode",
    "إضافة صنف" to "Add item",
    "فتح الدرج" to "Open drawer",
    "اختر درج الكاشير" to "Choose the cashier drawer",
    "فتح المناوبة" to "Open shift",
    "تنبيهات الفوترة الإلكترونية" to "E-invoicing alerts",
    "تسجيل الخروج" to "Sign out",
    // Cart
    "مسح" to "Clear",
    "مسح الطلب الحالي؟" to "Clear the current order?",
    "ستُحذف جميع الأصناف الموجودة في السلة." to "All items in the cart will be removed.",
    "زيادة" to "Increase",
    "إنقاص" to "Decrease",
    "حذف" to "Delete",
    "ملاحظة" to "Note",
    "حفظ الملاحظة" to "Save note",
    "مثال: بدون سكر" to "Example: no sugar",
    "خيارات الصنف" to "Item options",
    "تعديل الخيارات" to "Edit options",
    "تعديل الإضافات" to "Edit add-ons",
    "جعل الصنف مجانيًا" to "Make item free",
    "إلغاء المجاني" to "Cancel free item",
    "خصم على الفاتورة" to "Invoice discount",
    "نسبة %" to "Percent %",
    "مبلغ" to "Amount",
    "تطبيق" to "Apply",
    "إزالة الخصم" to "Remove discount",
    "اسم العميل" to "Customer name",
    "رقم الجوال" to "Mobile number",
    "الاسم أو رقم الجوال" to "Name or mobile number",
    "إضافة واختيار" to "Add and select",
    "إضافة عميل جديد" to "Add new customer",
    "إزالة العميل من الفاتورة" to "Remove customer from invoice",
    "إلغاء" to "Cancel",
    "إغلاق" to "Close",
    "رجوع" to "Back",
    "تم" to "Done",
    // Payment buttons
    "نقدي" to "Cash",
    "شبكة" to "Card",
    "دفع آجل" to "Pay later",
    "تأكيد الدفع الآجل" to "Confirm pay later",
    "دفع مختلط أو تحويل" to "Split or transfer",
    "توزيع مبلغ الدفع" to "Split the payment",
    "تحويل بنكي" to "Bank transfer",
    "إتمام الدفع" to "Complete payment",
)
