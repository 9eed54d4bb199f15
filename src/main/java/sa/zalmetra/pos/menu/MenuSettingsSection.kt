/*
 * Settings sections, each carrying the display title shown for it.
 */
package sa.zalmetra.pos.menu

enum class MenuSettingsSection(val title: String) {
    DEVICES("الأجهزة المرتبطة"), MENU("شاشة المنيو"), ORDERS("شاشة الطلبات"), ADVANCED("الربط والإعدادات المتقدمة")
}
