/*
 * Holds fixed pieces of point-of-sale UI as composable lambdas: text labels, icons and a few small
 * row or box layouts. Each lambda is created once in a private property of a singleton object and
 * handed out through a matching getter. Labels pass their Arabic source text through tr each time
 * they compose, so one stored instance can show different output whenever whatever tr reads
 * changes. Icons get either a tr-wrapped content description or null, which makes them decorative.
 * None takes parameters or keeps state. The receiver type (RowScope, BoxScope, LazyItemScope or
 * none) decides which kind of content slot each can fill.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

// Shared, state-free composable lambdas used by the POS screens.
internal object `ComposableSingletons$PosAppKt` {
    /**
     * Row-scoped "show results" label. It can only be passed where the caller supplies a RowScope
     * receiver, and its text is resolved through tr on every composition rather than once when the
     * object is created.
     */
    private val `lambda$718378718`: @Composable RowScope.() -> Unit = {
        Text(tr("عرض النتائج"))
    }

    /**
     * Row-scoped "clear" label. Other lambdas below render the same text as separate instances, so
     * changing this one affects only callers that fetch it through its own getter.
     */
    private val `lambda$1142719035`: @Composable RowScope.() -> Unit = {
        Text(tr("مسح"))
    }

    /**
     * Receiver-less "search for an item" text. The next lambda gives the longer prompt that lists
     * name, barcode or item number as accepted input.
     */
    private val `lambda$_1940602474`: @Composable () -> Unit = {
        Text(tr("البحث عن صنف"))
    }

    private val `lambda$1473017371`: @Composable () -> Unit = {
        Text(tr("الاسم أو الباركود أو رقم الصنف"))
    }

    /**
     * Search icon with a null description, so accessibility services skip it and the surrounding
     * text carries the meaning.
     */
    private val `lambda$_537254755`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    /**
     * Menu icon tinted with the theme's primary color, read from MaterialTheme at composition, so
     * a theme change recolors it. Its description is the tr result for the "close the menu" text.
     */
    private val `lambda$252175379`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Menu, tr("إغلاق القائمة"), tint = MaterialTheme.colorScheme.primary)
    }

    private val `lambda$1067980839`: @Composable () -> Unit = {
        Text(tr("نقطة البيع"))
    }

    private val `lambda$400172331`: @Composable () -> Unit = {
        Icon(Icons.Outlined.PointOfSale, null)
    }

    /**
     * Uses the labelSmall typography style, unlike the later "sales" label that keeps the default
     * style, so the two render differently despite sharing text.
     */
    private val `lambda$233220204`: @Composable () -> Unit = {
        Text(
            tr("البيع"),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Divider for lazy list items. The 18 dp horizontal and 10 dp vertical padding sits outside
     * the line, so each use takes 20 dp of vertical space plus the divider's own thickness.
     */
    private val `lambda$210009300`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        )
    }

    /**
     * Shows the language the user would switch to, not the current one: with AppLanguage.english
     * true it renders the Arabic name, otherwise "English". Both literals bypass tr, so each name
     * always appears in its own script.
     */
    private val `lambda$838726520`: @Composable () -> Unit = {
        Text(if (AppLanguage.english) "العربية" else "English")
    }

    private val `lambda$_1548696332`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Translate, null)
    }

    /**
     * Icon, 8 dp spacer and text, placed in that order inside a row. In a right-to-left layout the
     * row reverses and the AutoMirrored logout icon flips with it, so the arrow keeps its meaning
     * in both directions.
     */
    private val `lambda$1205446827`: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Logout, null)
        Spacer(
            modifier = Modifier.width(8.dp),
        )
        Text(tr("تسجيل الخروج"))
    }

    /**
     * Builds a 36 dp square with 10 dp rounded corners. Its background is the current content
     * color at 10% alpha, so it follows whatever color the enclosing component sets. The 22 dp
     * icon is centered, leaving (36 − 22) / 2 = 7 dp on each side, and its description is the
     * e-invoicing alerts text.
     */
    private val `lambda$43887984`: @Composable BoxScope.() -> Unit = {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(LocalContentColor.current.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
            content = {
                Icon(
                    imageVector = Icons.Outlined.NotificationsActive,
                    contentDescription = tr("تنبيهات الفوترة الإلكترونية"),
                    modifier = Modifier.size(22.dp),
                )
            },
        )
    }

    private val `lambda$_668632437`: @Composable RowScope.() -> Unit = {
        Text(tr("تم"))
    }

    /**
     * Renders the same text as the lambda two entries below, but is a separate instance, so the
     * two never compare equal by identity even though they look identical.
     */
    private val `lambda$2068819236`: @Composable () -> Unit = {
        Text(tr("بحث عن صنف"))
    }

    private val `lambda$_1377583575`: @Composable () -> Unit = {
        Text(tr("بحث"))
    }

    private val `lambda$1226155397`: @Composable () -> Unit = {
        Text(tr("بحث عن صنف"))
    }

    /**
     * 20 dp decorative search icon. The next lambda draws the same glyph at default size with a
     * spoken description, so the choice depends on whether nearby text already explains the icon.
     */
    private val `lambda$176783396`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }

    private val `lambda$1410756439`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = tr("بحث عن صنف"),
        )
    }

    private val `lambda$838954563`: @Composable () -> Unit = {
        Text(tr("الباركود"))
    }

    /**
     * Draws the search glyph, but its description says "add the item by barcode", so screen
     * readers announce the action rather than the picture.
     */
    private val `lambda$850408483`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, tr("إضافة الصنف بالباركود"))
    }

    private val `lambda$_359428629`: @Composable RowScope.() -> Unit = {
        Text(tr("مسح البحث والتصفية"))
    }

    /**
     * Larger 28 dp add icon whose description is the add-item text.
     */
    private val `lambda$_704409497`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = tr("إضافة صنف"),
            modifier = Modifier.size(28.dp),
        )
    }

    /**
     * One of several row-scoped "cancel" labels in this object. Each is its own instance behind
     * its own getter.
     */
    private val `lambda$_210141624`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    private val `lambda$_1699802338`: @Composable () -> Unit = {
        Text(tr("ملاحظة الإغلاق"))
    }

    /**
     * Drawer icon that carries the "open the drawer" description itself, for use where no text
     * label sits beside it.
     */
    private val `lambda$2023100515`: @Composable () -> Unit = {
        Icon(Icons.Outlined.PointOfSale, tr("فتح الدرج"))
    }

    /**
     * Drawer icon and "open the drawer" text separated by 6 dp. The icon has no description
     * because the adjacent text already says the same thing.
     */
    private val `lambda$192586661`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PointOfSale, null)
        Spacer(
            modifier = Modifier.width(6.dp),
        )
        Text(tr("فتح الدرج"))
    }

    private val `lambda$1525316560`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    /**
     * "Choose the cashier drawer" text, with no receiver, for plain composable slots.
     */
    private val `lambda$84157719`: @Composable () -> Unit = {
        Text(tr("اختر درج الكاشير"))
    }

    private val `lambda$_552058596`: @Composable RowScope.() -> Unit = {
        Text(tr("مسح"))
    }

    private val `lambda$_1742918599`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    /**
     * Question text for clearing the current order. The next lambda supplies the warning that
     * every item in the cart will be deleted.
     */
    private val `lambda$_1617762860`: @Composable () -> Unit = {
        Text(tr("مسح الطلب الحالي؟"))
    }

    private val `lambda$_1832592013`: @Composable () -> Unit = {
        Text(tr("ستُحذف جميع الأصناف الموجودة في السلة."))
    }

    private val `lambda$26557876`: @Composable RowScope.() -> Unit = {
        Text(tr("مسح"))
    }

    /**
     * Row-scoped labels for the card-network, deferred and mixed-or-transfer payment choices. Each
     * holds only text, so any enabled or selected look comes from the component that hosts it.
     */
    private val `lambda$_876873153`: @Composable RowScope.() -> Unit = {
        Text(tr("شبكة"))
    }

    private val `lambda$861407894`: @Composable RowScope.() -> Unit = {
        Text(tr("دفع آجل"))
    }

    private val `lambda$1239841883`: @Composable RowScope.() -> Unit = {
        Text(tr("دفع مختلط أو تحويل"))
    }

    private val `lambda$_2135411694`: @Composable RowScope.() -> Unit = {
        Text(tr("تأكيد الدفع الآجل"))
    }

    private val `lambda$_1822248401`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    /**
     * Same confirmation text as the row-scoped lambda four entries above. It has no receiver, so
     * it fits slots that take a plain composable.
     */
    private val `lambda$_1887526710`: @Composable () -> Unit = {
        Text(tr("تأكيد الدفع الآجل"))
    }

    /**
     * Row-scoped "add and select", "close" and "back" labels, each a separate stateless instance.
     */
    private val `lambda$1445478545`: @Composable RowScope.() -> Unit = {
        Text(tr("إضافة واختيار"))
    }

    private val `lambda$_1864653049`: @Composable RowScope.() -> Unit = {
        Text(tr("إغلاق"))
    }

    private val `lambda$_489375186`: @Composable RowScope.() -> Unit = {
        Text(tr("رجوع"))
    }

    /**
     * Customer name, mobile number and name-or-mobile texts, all receiver-less, followed by
     * row-scoped labels for adding a new customer and removing the customer from the invoice.
     */
    private val `lambda$1238200600`: @Composable () -> Unit = {
        Text(tr("اسم العميل"))
    }

    private val `lambda$1694414465`: @Composable () -> Unit = {
        Text(tr("رقم الجوال"))
    }

    private val `lambda$1773082607`: @Composable () -> Unit = {
        Text(tr("الاسم أو رقم الجوال"))
    }

    private val `lambda$_599307337`: @Composable RowScope.() -> Unit = {
        Text(tr("إضافة عميل جديد"))
    }

    private val `lambda$23622257`: @Composable RowScope.() -> Unit = {
        Text(tr("إزالة العميل من الفاتورة"))
    }

    /**
     * Row-scoped "apply", "remove discount" and "cancel" labels. The invoice-discount heading
     * after them has no receiver.
     */
    private val `lambda$_2113204238`: @Composable RowScope.() -> Unit = {
        Text(tr("تطبيق"))
    }

    private val `lambda$_359864588`: @Composable RowScope.() -> Unit = {
        Text(tr("إزالة الخصم"))
    }

    private val `lambda$1881773913`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    private val `lambda$_1363519430`: @Composable () -> Unit = {
        Text(tr("خصم على الفاتورة"))
    }

    /**
     * The percent sign is part of the string handed to tr, so it is looked up together with the
     * word rather than appended afterwards.
     */
    private val `lambda$1544405216`: @Composable () -> Unit = {
        Text(tr("نسبة %"))
    }

    private val `lambda$1081365079`: @Composable () -> Unit = {
        Text(tr("مبلغ"))
    }

    /**
     * Row-scoped "complete payment" and "cancel" labels, followed by receiver-less texts for
     * splitting the payment amount, cash and bank transfer.
     */
    private val `lambda$152498865`: @Composable RowScope.() -> Unit = {
        Text(tr("إتمام الدفع"))
    }

    private val `lambda$_159533170`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    private val `lambda$_793149079`: @Composable () -> Unit = {
        Text(tr("توزيع مبلغ الدفع"))
    }

    private val `lambda$1641993144`: @Composable () -> Unit = {
        Text(tr("نقدي"))
    }

    private val `lambda$_1154413632`: @Composable () -> Unit = {
        Text(tr("تحويل بنكي"))
    }

    /**
     * Row-scoped "save note" and "cancel" labels. The next lambda renders the "example: no sugar"
     * text.
     */
    private val `lambda$412964725`: @Composable RowScope.() -> Unit = {
        Text(tr("حفظ الملاحظة"))
    }

    private val `lambda$_1766456110`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    private val `lambda$2098772146`: @Composable () -> Unit = {
        Text(tr("مثال: بدون سكر"))
    }

    /**
     * 20 dp edit-options icon. The decrease, increase and notes icons below share this size, so a
     * row of them lines up evenly.
     */
    private val `lambda$_152362296`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Tune,
            contentDescription = tr("تعديل الخيارات"),
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * Drawn 2 dp larger than the 20 dp item-control icons and tinted with the theme's error color,
     * read at composition.
     */
    private val `lambda$1031042861`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = tr("حذف"),
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    private val `lambda$_1006015260`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Remove,
            contentDescription = tr("إنقاص"),
            modifier = Modifier.size(20.dp),
        )
    }

    private val `lambda$_476638821`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = tr("زيادة"),
            modifier = Modifier.size(20.dp),
        )
    }

    private val `lambda$_92037697`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.EditNote,
            contentDescription = tr("ملاحظات"),
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * Point-of-sale icon with a null description, a separate instance from the earlier lambda with
     * identical content.
     */
    private val `lambda$_180461875`: @Composable () -> Unit = {
        Icon(Icons.Outlined.PointOfSale, null)
    }

    private val `lambda$_1404532720`: @Composable () -> Unit = {
        Text(tr("البيع"))
    }

    /**
     * Box-scoped shopping bag icon with no description. The BoxScope receiver lets it be passed
     * straight to a box content slot.
     */
    private val `lambda$_1570015784`: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Outlined.ShoppingBag, null)
    }

    /**
     * Row-scoped labels for establishment details, printers, opening a shift and adding an item,
     * each resolved through tr when composed.
     */
    private val `lambda$1522592022`: @Composable RowScope.() -> Unit = {
        Text(tr("بيانات المنشأة"))
    }

    private val `lambda$_1307363969`: @Composable RowScope.() -> Unit = {
        Text(tr("الطابعات"))
    }

    private val `lambda$_1791054317`: @Composable RowScope.() -> Unit = {
        Text(tr("فتح المناوبة"))
    }

    private val `lambda$_386718542`: @Composable RowScope.() -> Unit = {
        Text(tr("إضافة صنف"))
    }

    /**
     * Each getter returns the stored property itself, so every call hands out the same lambda
     * instance and a caller sees an identical object across recompositions.
     */
    fun `getLambda$718378718$app_release`() = `lambda$718378718`

    fun `getLambda$1142719035$app_release`() = `lambda$1142719035`

    fun `getLambda$_1940602474$app_release`() = `lambda$_1940602474`

    fun `getLambda$1473017371$app_release`() = `lambda$1473017371`

    fun `getLambda$_537254755$app_release`() = `lambda$_537254755`

    fun `getLambda$252175379$app_release`() = `lambda$252175379`

    fun `getLambda$1067980839$app_release`() = `lambda$1067980839`

    fun `getLambda$400172331$app_release`() = `lambda$400172331`

    fun `getLambda$233220204$app_release`() = `lambda$233220204`

    fun `getLambda$210009300$app_release`() = `lambda$210009300`

    fun `getLambda$838726520$app_release`() = `lambda$838726520`

    fun `getLambda$_1548696332$app_release`() = `lambda$_1548696332`

    fun `getLambda$1205446827$app_release`() = `lambda$1205446827`

    fun `getLambda$43887984$app_release`() = `lambda$43887984`

    fun `getLambda$_668632437$app_release`() = `lambda$_668632437`

    fun `getLambda$2068819236$app_release`() = `lambda$2068819236`

    fun `getLambda$_1377583575$app_release`() = `lambda$_1377583575`

    fun `getLambda$1226155397$app_release`() = `lambda$1226155397`

    fun `getLambda$176783396$app_release`() = `lambda$176783396`

    fun `getLambda$1410756439$app_release`() = `lambda$1410756439`

    fun `getLambda$838954563$app_release`() = `lambda$838954563`

    fun `getLambda$850408483$app_release`() = `lambda$850408483`

    fun `getLambda$_359428629$app_release`() = `lambda$_359428629`

    fun `getLambda$_704409497$app_release`() = `lambda$_704409497`

    fun `getLambda$_210141624$app_release`() = `lambda$_210141624`

    fun `getLambda$_1699802338$app_release`() = `lambda$_1699802338`

    fun `getLambda$2023100515$app_release`() = `lambda$2023100515`

    fun `getLambda$192586661$app_release`() = `lambda$192586661`

    fun `getLambda$1525316560$app_release`() = `lambda$1525316560`

    fun `getLambda$84157719$app_release`() = `lambda$84157719`

    fun `getLambda$_552058596$app_release`() = `lambda$_552058596`

    fun `getLambda$_1742918599$app_release`() = `lambda$_1742918599`

    fun `getLambda$_1617762860$app_release`() = `lambda$_1617762860`

    fun `getLambda$_1832592013$app_release`() = `lambda$_1832592013`

    fun `getLambda$26557876$app_release`() = `lambda$26557876`

    fun `getLambda$_876873153$app_release`() = `lambda$_876873153`

    fun `getLambda$861407894$app_release`() = `lambda$861407894`

    fun `getLambda$1239841883$app_release`() = `lambda$1239841883`

    fun `getLambda$_2135411694$app_release`() = `lambda$_2135411694`

    fun `getLambda$_1822248401$app_release`() = `lambda$_1822248401`

    fun `getLambda$_1887526710$app_release`() = `lambda$_1887526710`

    fun `getLambda$1445478545$app_release`() = `lambda$1445478545`

    fun `getLambda$_1864653049$app_release`() = `lambda$_1864653049`

    fun `getLambda$_489375186$app_release`() = `lambda$_489375186`

    fun `getLambda$1238200600$app_release`() = `lambda$1238200600`

    fun `getLambda$1694414465$app_release`() = `lambda$1694414465`

    fun `getLambda$1773082607$app_release`() = `lambda$1773082607`

    fun `getLambda$_599307337$app_release`() = `lambda$_599307337`

    fun `getLambda$23622257$app_release`() = `lambda$23622257`

    fun `getLambda$_2113204238$app_release`() = `lambda$_2113204238`

    fun `getLambda$_359864588$app_release`() = `lambda$_359864588`

    fun `getLambda$1881773913$app_release`() = `lambda$1881773913`

    fun `getLambda$_1363519430$app_release`() = `lambda$_1363519430`

    fun `getLambda$1544405216$app_release`() = `lambda$1544405216`

    fun `getLambda$1081365079$app_release`() = `lambda$1081365079`

    fun `getLambda$152498865$app_release`() = `lambda$152498865`

    fun `getLambda$_159533170$app_release`() = `lambda$_159533170`

    fun `getLambda$_793149079$app_release`() = `lambda$_793149079`

    fun `getLambda$1641993144$app_release`() = `lambda$1641993144`

    fun `getLambda$_1154413632$app_release`() = `lambda$_1154413632`

    fun `getLambda$412964725$app_release`() = `lambda$412964725`

    fun `getLambda$_1766456110$app_release`() = `lambda$_1766456110`

    fun `getLambda$2098772146$app_release`() = `lambda$2098772146`

    fun `getLambda$_152362296$app_release`() = `lambda$_152362296`

    fun `getLambda$1031042861$app_release`() = `lambda$1031042861`

    fun `getLambda$_1006015260$app_release`() = `lambda$_1006015260`

    fun `getLambda$_476638821$app_release`() = `lambda$_476638821`

    fun `getLambda$_92037697$app_release`() = `lambda$_92037697`

    fun `getLambda$_180461875$app_release`() = `lambda$_180461875`

    fun `getLambda$_1404532720$app_release`() = `lambda$_1404532720`

    fun `getLambda$_1570015784$app_release`() = `lambda$_1570015784`

    fun `getLambda$1522592022$app_release`() = `lambda$1522592022`

    fun `getLambda$_1307363969$app_release`() = `lambda$_1307363969`

    fun `getLambda$_1791054317$app_release`() = `lambda$_1791054317`

    /**
     * Last getter, for the row-scoped add-item label. The properties are private, so a new lambda
     * needs both a property and a getter here to be reachable from outside the object.
     */
    fun `getLambda$_386718542$app_release`() = `lambda$_386718542`
}
