/*
 * Lists the app's permissions as enum constants. Each one pairs a code string, identical to its
 * constant name, with an Arabic label. The label is only exposed after passing through tr.
 * isVisibilityRestriction marks a fixed subset that callers can treat apart from ordinary feature
 * permissions.
 */
package sa.zalmetra.pos.security

import sa.zalmetra.shared.tr

/** Permission catalog; each entry has a stable code and a translatable label. */
enum class AppPermission(val code: String, private val rawLabel: String) {
    // Sales / POS
    SELL("SELL", "تنفيذ المبيعات"),
    /**
     * SALE_PRICE_OVERRIDE is the first of the nine constants for which isVisibilityRestriction
     * returns true; REFUND_PRICE_OVERRIDE is not among them.
     */
    SALE_PRICE_OVERRIDE("SALE_PRICE_OVERRIDE", "تعديل سعر البند في سلة البيع فقط"),
    CREDIT_SALE("CREDIT_SALE", "السماح بالبيع الآجل لعميل محدد"),
    FREE_ITEM("FREE_ITEM", "جعل بند السلة مجانيًا بخصم 100٪"),
    CONFIRM_PAYMENT("CONFIRM_PAYMENT", "مراجعة وتأكيد أخير قبل تسجيل الدفع"),
    CONFIRM_CARD_PAYMENT("CONFIRM_CARD_PAYMENT", "تأكيد استلام مبلغ الشبكة (3 ثوانٍ)"),
    BARCODE_ENTRY("BARCODE_ENTRY", "إظهار إدخال الباركود واستخدامه"),
    BARCODE_CAMERA("BARCODE_CAMERA", "إظهار ماسح باركود الأصناف بالكاميرا واستخدامه"),
    PRODUCTS("PRODUCTS", "إدارة المنتجات"),
    PROMOTIONS("PROMOTIONS", "إدارة العروض والخصومات المجدولة"),
    LOYALTY("LOYALTY", "تعديل برنامج الولاء"),
    SALES_HISTORY("SALES_HISTORY", "عرض سجل المبيعات"),
    REPRINT("REPRINT", "إعادة طباعة الفواتير"),
    PRINT_ENGLISH("PRINT_ENGLISH", "طباعة نسخة إنجليزية من الفاتورة"),
    OPEN_DRAWER("OPEN_DRAWER", "إظهار زر فتح الدرج والسماح بفتحه يدويًا"),
    EDIT_ORDER_LABEL("EDIT_ORDER_LABEL", "تعديل تسمية رقم الطلب اليومي"),
    REFUND_PRICE_OVERRIDE("REFUND_PRICE_OVERRIDE", "تعديل سعر المرتجع"),
    REFUND("REFUND", "تنفيذ المرتجعات"),

    // Purchases
    PURCHASES("PURCHASES", "إدارة المشتريات"),
    PURCHASE_RETURN("PURCHASE_RETURN", "تنفيذ مرتجعات المشتريات"),

    // Partners
    PARTNERS("PARTNERS", "العملاء والموردون"),

    // Finance
    FINANCE("FINANCE", "الحسابات والسندات"),
    VOUCHER_RECEIPT("VOUCHER_RECEIPT", "إنشاء سند قبض"),
    VOUCHER_PAYMENT("VOUCHER_PAYMENT", "إنشاء سند دفع"),
    VOUCHER_EXPENSE("VOUCHER_EXPENSE", "إنشاء سند مصروف"),
    ACCOUNT_TRANSFER("ACCOUNT_TRANSFER", "التحويل بين الحسابات"),

    // Shifts
    SHIFTS("SHIFTS", "فتح وإغلاق المناوبات"),

    // Reports
    REPORTS("REPORTS", "عرض التقارير"),
    /**
     * FOLLOWUP_ACCESS sits with the report permissions but is also listed in
     * isVisibilityRestriction.
     */
    FOLLOWUP_ACCESS("FOLLOWUP_ACCESS", "الدخول إلى SMCO متابعة من جهاز إدارة"),
    FISCAL_DIAGNOSTICS("FISCAL_DIAGNOSTICS", "تصدير تشخيص الفوترة الإلكترونية"),
    CLOSING_BALANCES("CLOSING_BALANCES", "إظهار أرصدة النظام في تقرير الإقفال"),
    CLOSING_EXPECTED_AMOUNTS("CLOSING_EXPECTED_AMOUNTS", "إظهار المتوقع والفروقات أثناء إقفال المناوبة"),
    CLOSING_PRINT_CHOICE("CLOSING_PRINT_CHOICE", "إيقاف أو تشغيل طباعة تقرير الإقفال عند إقفال المناوبة"),

    // Settings
    PRINTERS("PRINTERS", "إعداد الطابعات"),
    BACKUP("BACKUP", "النسخ الاحتياطي"),
    MENU_AUTO_CONNECT("MENU_AUTO_CONNECT", "تشغيل اتصال المنيو تلقائيًا عند فتح البرنامج"),
    USERS("USERS", "المستخدمون والصلاحيات"),
    /**
     * Both HIDE_ constants are in the isVisibilityRestriction set, alongside the barcode,
     * payment-confirmation and menu auto-connect entries.
     */
    HIDE_PRODUCT_ADD("HIDE_PRODUCT_ADD", "إخفاء زر إضافة الصنف"),
    HIDE_PRODUCT_SEARCH("HIDE_PRODUCT_SEARCH", "إخفاء زر البحث عن الأصناف"),
    /**
     * This semicolon ends the constant list, which Kotlin requires before the enum can declare
     * members.
     */
    ;

    /**
     * Computed on every read rather than stored, so each access returns whatever tr yields for
     * rawLabel at that moment; rawLabel stays private, so callers only ever see the tr result.
     */
    val label: String get() = tr(rawLabel)
    /**
     * Matches against a hard-coded list, so BARCODE_CAMERA yields true and SELL yields false; any
     * newly added constant yields false until it is named here.
     */
    fun isVisibilityRestriction(): Boolean =
        this == FOLLOWUP_ACCESS ||
            this == SALE_PRICE_OVERRIDE ||
            this == BARCODE_ENTRY ||
            this == BARCODE_CAMERA ||
            this == HIDE_PRODUCT_ADD ||
            this == HIDE_PRODUCT_SEARCH ||
            this == CONFIRM_PAYMENT ||
            this == CONFIRM_CARD_PAYMENT ||
            this == MENU_AUTO_CONNECT
}
