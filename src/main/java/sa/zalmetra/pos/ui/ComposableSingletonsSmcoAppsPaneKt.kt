/*
 * Holds fixed Compose content blocks for a pane about the Windows edition: a dialog title, a
 * scrollable body of two explanatory paragraphs, an OK label, and three icon-plus-label button
 * contents. Each block is stored once as a property, so callers can pass the same lambda instance
 * every time. None of the blocks reads state, and most visible strings go through companionText
 * with an Arabic and an English wording.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.companionText

internal object `ComposableSingletons$SmcoAppsPaneKt` {
    /**
     * The test tag lets UI tests find the title, which does not go through companionText and so
     * shows the same text either way.
     */
    internal val `lambda$-1595079569`: @Composable () -> Unit = {
        Text(
            text = "SMCO POS · Windows",
            modifier = Modifier.testTag("apps-windows-dialog-title"),
        )
    }

    /**
     * verticalScroll keeps both paragraphs reachable when the dialog is shorter than the text, and
     * rememberScrollState keeps the scroll position across recompositions. Alignment.Start follows
     * layout direction, so in right-to-left layouts the text sits against the right edge.
     */
    internal val `lambda$1501152462`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text =
                    companionText(
                        "اختر العمل على جهاز مستقل، أو جهّز الكاشير الرئيسي واربط به أجهزة البيع ضمن الشبكة حسب اشتراكك.",
                        "Work on a standalone device, or configure a main cashier and connect checkout terminals on your local network according to your subscription.",
                    ),
            )
            Text(
                text =
                    companionText(
                        "تتبع المميزات إصدار Windows والترخيص وصلاحيات المستخدم. تطبيق المنيو وشاشة الطلبات الموضحان في هذه الصفحة يعملان مع كاشير أندرويد.",
                        "Features depend on the Windows version, license and user permissions. The menu and order display apps shown on this page work with the Android cashier.",
                    ),
            )
        }
    }

    /**
     * The RowScope receiver means this block and the ones below are meant for row-based slots such
     * as button content.
     */
    internal val `lambda$1514307158`: @Composable RowScope.() -> Unit = {
        Text(companionText("حسنًا", "OK"))
    }

    /**
     * The icon has a null contentDescription, so accessibility services read only the label.
     */
    internal val `lambda$1831255260`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Link, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(companionText("طريقة الربط", "How to connect"))
    }

    /**
     * This block uses a 20 dp icon and an 8 dp gap, while the other two icon blocks use 18 dp and
     * 6 dp.
     */
    internal val `lambda$-1945434455`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.QrCode2, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            companionText(
                "فتح إعدادات الأجهزة",
                "Open device settings",
            ),
        )
    }

    internal val `lambda$-1377702564`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.DesktopWindows, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(companionText("عن نسخة Windows", "About the Windows edition"))
    }
}
