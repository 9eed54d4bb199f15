/*
 * Renders a card in the cashier's apps panel that presents the follow-up companion app, as a
 * side-by-side row when wide is true and a stacked column otherwise. FollowupAppCard owns the only
 * state, a flag for the help dialog. It passes DescriptionColumn a lambda that sets this flag, and
 * DescriptionColumn turns that lambda into the help button. The dialog is composed after the Card,
 * so it is not part of the card's layout. Artwork and DescriptionColumn hold no state and are
 * reused by both layouts, so the two modes differ only in the modifiers they pass. The included
 * flag picks the entitlement line, and a null setup callback hides the Setup button.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.companionText

/**
 * بطاقة تطبيق المتابعة — من لوحة تطبيقات الكاشير.
 *
 * في الوضع العريض تُعرض الصورة والشرح بإزاء بعض في صف واحد،
 * وإلا فالصورة فوق الشرح في عمود.
 */
@Composable
fun FollowupAppCard(
    wide: Boolean,
    included: Boolean,
    setup: (() -> Unit)?,
) {
    // rememberSaveable keeps the dialog open across activity recreation such as rotation, which
    // can also flip wide. With plain remember, the dialog would vanish whenever the layout mode
    // changed.
    var showDialog by rememberSaveable { mutableStateOf(false) }

    // The test tag sits on the whole card so UI tests can find it whichever layout branch is used.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("apps-card-followup"),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        // In wide mode the art has a fixed 290dp width, and with aspect ratio 1.5 its height is
        // about 193dp. The description text takes whatever width is left.
        if (wide) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Artwork(Modifier.width(290.dp).aspectRatio(1.5f))
                // weight(1f) gives the text the card width minus 40dp of padding, the 290dp art
                // and the 20dp gap. For example, a 700dp card leaves 700 − 40 − 290 − 20 = 350dp
                // for the text.
                DescriptionColumn(
                    included = included,
                    onShowDialog = { showDialog = true },
                    onSetup = setup,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            // The narrow layout adds no padding to the card itself, so the art runs edge to edge.
            // Only the description gets its 18dp padding.
            Column(modifier = Modifier.fillMaxWidth()) {
                // Here height follows the card width: a 360dp-wide card gives a 240dp-tall image
                // area.
                Artwork(Modifier.fillMaxWidth().aspectRatio(1.5f))
                DescriptionColumn(
                    included = included,
                    onShowDialog = { showDialog = true },
                    onSetup = setup,
                    modifier = Modifier.padding(18.dp),
                )
            }
        }
    }

    // The close button and an outside dismiss both reset the same flag. The dialog therefore
    // exists in composition only while showDialog is true.
    if (showDialog) {
        ScreenAlertDialog(
            title = {
                Text(text = companionText("تطبيق المتابعة", "Follow-up app"))
            },
            onDismiss = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showDialog = false },
                    modifier = Modifier.testTag("apps-followup-close"),
                ) {
                    Text(text = companionText("إغلاق", "Close"))
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The four paragraphs are fixed copy, each passed to companionText as an
                    // Arabic and English pair. They appear in this order with 10dp between them
                    // and use none of the card's parameters.
                    Text(
                        text = companionText(
                            "المتابعة خدمة تُفعَّل لكل جهاز على حدة، وتربط المقعد بكاشيرك على السحابة لقراءة تقاريره، وترى متى تُفعَّل للترخيص المدفوع ومتى تحتاج أن تطلب تجريبياً وحدك لتسجل جهازك وفق حساب كاشير السحابة المربوطة بالترخيص.",
                            "Follow-up is enabled per device and binds its seat to your cloud cashier so it can read its reports. Paid licences get it automatically on setup; a trial licence needs ONLY this device requested — sign in to the cloud with the account linked to your licence or reseller to register your device.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = companionText(
                            "لا يلمس الجوال برنامج الكاشير ولا قاعدة بياناته المحلية؛ يكتفي بما يرفعه الكاشير من تقارير إلى السحابة، ولا يجلب بيانات إلا للحسابات التي تملك صلاحية التقارير فيها. ويتوقف التحديث عند التعريف المعطل بالسحابة.",
                            "The phone never touches the cashier software or its local database: it only reads the reports the cashier has published to the cloud, and each user only sees the accounts they are permitted to report on. Updates stop as soon as the cloud marks the device disabled.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = companionText(
                            "للتخلص من استهلاك الانترنت بالكامل: في قسم «المتابعة» بالكاشير تأكد أن تفعيل السحابة غير مفعّل، ويمكنك أيضاً إيقاف التحديث من وقت إلى آخر بوضع الطيران من القوائم، أو إيقاف جلب البيانات من سحابة السجل من خلال «إعدادات ربط سحابة السجل» ثم إزالة التفعيل ١١٠٠٠١.",
                            "To use no internet at all: in the Follow-up section make sure cloud activation is off; you can also pause updates any time with airplane mode, or stop fetching from the loyalty cloud via loyalty-cloud settings → activation code 110001.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = companionText(
                            "الموسع والتجاري خياران اشتراكيان إضافيان يُدفع رسمهما في موقع portal.example، وتشملهما بوابة الدفع ضمن مبالغ أعلى بالتدرج: أثقل حزم البيانات، وإرسال تفصيل الفاتورة للعميل وسريانه خلال أربع وعشرين ساعة، والتبليغ التلقائي عند اكتمال التقارير. وحزمتا البيانات الأثقل تفوتان على التبليغ التلقائي نظراً لاستهلاكهما الأكبر.",
                            "The Augmented and Commercial modules each carry their own subscription fee paid on portal.example — and their payment gateways settle in progressively higher amounts: the heavier data pack, sending line-by-line invoice detail to clients within twenty-four hours, and an automatic alert when report updates are complete. The two heavier data packs forgo automatic alerting because of their larger data usage.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }
}

/**
 * ContentScale.Fit scales the whole picture inside the box sized by the caller's modifier. When
 * the image's own ratio differs from 1.5 it is letterboxed, not cropped. Because the caller fixes
 * the aspect ratio, the box keeps its size while the asset is still loading. The test tag is
 * appended after the caller's modifier, so it is present in both layouts.
 */
@Composable
private fun Artwork(modifier: Modifier = Modifier) {
    // صورة توضيحية من أصول التطبيق، لا لقطة شاشة.
    AsyncImage(
        model = "file:///android_asset/apps-showcase/followup-mobile77.jpg",
        contentDescription = companionText(
            "صورة توضيحية لمتابعة تقارير المنشأة من الجوال",
            "Illustrative mobile business reports",
        ),
        modifier = modifier.testTag("apps-art-followup"),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Holds no state of its own: a tap on the help button is only reported upward through
 * onShowDialog, and onSetup is passed through unchanged from the card.
 */
@Composable
private fun DescriptionColumn(
    included: Boolean,
    onShowDialog: () -> Unit,
    onSetup: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This heading row pairs the sync icon with the product title, both in the primary color.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons in this column have a null content description, so accessibility services
            // treat them as decoration and read only the neighbouring text.
            Icon(
                imageVector = Icons.Outlined.CloudSync,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "SMCO متابعة",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(
            text = companionText(
                "منشأتك معك أينما كنت",
                "Your business, wherever you are",
            ),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Each of the three feature lines becomes its own row with a check icon. Adding or
        // removing a line only means editing this list.
        listOf(
            companionText(
                "المبيعات والمرتجعات والمشتريات ومجمل الربح والمخزون، بحسب صلاحية حسابك.",
                "Sales, returns, purchases, gross profit and inventory, according to your account permissions.",
            ),
            companionText(
                "تعمل مع كاشير أندرويد وويندوز، وتضاف إلى شاشة الجوال الرئيسية من المتصفح.",
                "Works with Android and Windows cashiers. Add it to your phone's home screen from the browser.",
            ),
            companionText(
                "اقرأ آخر تقارير مكتملة عند إغلاق الكاشير؛ تحديثها يحتاج اتصاله، والجوال يحتاج الإنترنت.",
                "Read the latest completed reports while the cashier is closed. Updates require the cashier online, and your phone needs internet.",
            ),
        ).forEach { line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Alignment.Top on the row keeps this icon beside the first line of text when a
                // line wraps, rather than centring it against the whole block.
                Icon(
                    imageVector = Icons.Outlined.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                // weight(1f) makes the text take the row width left after the 18dp icon and the
                // 8dp gap. It then wraps there instead of running past the column edge.
                Text(
                    text = line,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // When included is true the license line is shown; when it is false the add-on line is
        // shown. Both carry the same test tag, so tests check the text to tell the two cases
        // apart.
        Text(
            text = if (included) {
                companionText(
                    "المتابعة مشمولة في ترخيص هذا الكاشير",
                    "Follow-up is included in this cashier's license",
                )
            } else {
                companionText(
                    "إضافة اختيارية للاشتراك، مستقلة عن المنيو وعدد أجهزته",
                    "An optional subscription add-on, independent of the menu and its device allowance",
                )
            },
            modifier = Modifier.testTag("apps-followup-entitlement"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // FlowRow moves the buttons onto a new line when the column is too narrow for both, with
        // 6dp between the lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SettingsTonalButton(
                onClick = onShowDialog,
                modifier = Modifier.testTag("apps-help-followup"),
            ) { Text(text = companionText("كيف تعمل؟", "How it works")) }
            // When setup is null the Setup button is not composed at all, so only the help button
            // remains and its test tag is absent.
            if (onSetup != null) {
                SettingsPrimaryButton(
                    onClick = onSetup,
                    modifier = Modifier.testTag("apps-setup-followup"),
                ) { Text(text = companionText("إعداد", "Setup")) }
            }
        }
    }
}
