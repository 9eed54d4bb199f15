/*
 * Defines the management screens as enum constants, each pairing a raw Arabic title with an
 * optional AppPermission. Callers read permission to decide access and title for display. The
 * title is recomputed from rawTitle on every read, so nothing is cached.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

/**
 * Declaration order fixes each constant's ordinal and the order of values(), so reordering or
 * inserting constants changes any iteration or stored ordinal.
 */
enum class ManagementSection(
    private val rawTitle: String,
    val permission: AppPermission?
) {
    /**
     * A null permission means the section names no required permission. DASHBOARD, SETTINGS, APPS,
     * SUPPORT and APPEARANCE are the only such entries.
     */
    DASHBOARD("الرئيسية", null),
    SETTINGS("الإعدادات", null),
    APPS("تطبيقات SMCO", null),
    SUPPORT("الدعم والمساعدة", null),
    UPDATES("تحديث البرنامج", AppPermission.USERS),
    MENU_SETTINGS("إعدادات المنيو المحلي", AppPermission.USERS),
    FOLLOWUP("SMCO متابعة", AppPermission.USERS),
    MENU_ORDERS("طلبات المنيو", AppPermission.SELL),
    CATALOG("الأصناف والأقسام", AppPermission.PRODUCTS),
    PROMOTIONS("العروض المجدولة", AppPermission.PROMOTIONS),
    /**
     * Several sections share one permission; REPORTS alone covers ten entries here.
     */
    REPORT_CENTER("التقارير العامة", AppPermission.REPORTS),
    MENU_REPORTS("تقارير طلبات المنيو والموظفين", AppPermission.REPORTS),
    DAILY_CLOSINGS("تقارير الإقفالات اليومية", AppPermission.REPORTS),
    VOUCHER_REPORTS("تقارير السندات والتحويلات", AppPermission.REPORTS),
    CATEGORIES("الأقسام", AppPermission.PRODUCTS),
    RESET_DEMO("تهيئة بيانات التجربة", AppPermission.USERS),
    INVENTORY("الأصناف والمخزون", AppPermission.PRODUCTS),
    SALES("المبيعات", AppPermission.SALES_HISTORY),
    PURCHASES("المشتريات", AppPermission.PURCHASES),
    PARTNERS("العملاء والموردون", AppPermission.PARTNERS),
    FINANCE("الحسابات", AppPermission.FINANCE),
    TAXES("الضرائب", AppPermission.FINANCE),
    FISCAL("الفوترة الإلكترونية", AppPermission.USERS),
    FISCAL_MONITOR("متابعة الفوترة الإلكترونية", AppPermission.REPORTS),
    LOYALTY("ولاء العملاء", AppPermission.PARTNERS),
    SHIFTS("تقارير المناوبات", AppPermission.SHIFTS),
    REPORTS("إجمالي المبيعات", AppPermission.REPORTS),
    REPORT_PROFIT("الأرباح وأداء الموظفين", AppPermission.REPORTS),
    REPORT_POPULAR("الأصناف الأكثر مبيعًا", AppPermission.REPORTS),
    REPORT_FINANCE("الأرصدة والسندات", AppPermission.REPORTS),
    /**
     * Despite its REPORT_ prefix, this entry requires PURCHASES rather than REPORTS.
     */
    REPORT_PURCHASES("المشتريات ومرتجعاتها", AppPermission.PURCHASES),
    FINANCIAL_REVIEW("المراجعة المالية والأرصدة", AppPermission.FINANCE),
    TAX_RECONCILIATION("مطابقة المبيعات والمشتريات والضريبة", AppPermission.FINANCE),
    CLOSING_REPORT("إرسال تقرير الإقفال", AppPermission.REPORTS),
    PRINTERS("الطابعات", AppPermission.PRINTERS),
    TEMPLATES("نماذج الفواتير", AppPermission.PRINTERS),
    COMPANY("بيانات المنشأة", AppPermission.FINANCE),
    BACKUP("النسخ الاحتياطي", AppPermission.BACKUP),
    USERS("المستخدمون", AppPermission.USERS),
    ACTIVATION("تفعيل البرنامج", AppPermission.USERS),
    DINING("أنواع الطلبات والطاولات", AppPermission.FINANCE),
    APPEARANCE("المظهر", null);

    /**
     * This getter has no backing field, so rawTitle is passed through tr each time title is
     * accessed.
     */
    val title: String get() = tr(rawTitle)
}
