/*
 * Builds a scrollable showcase page of the SMCO apps whose layout adapts to the width it is given.
 * SmcoAppsPane reads the width once and derives wide and narrow flags. It passes them down to the
 * hub banner, the Windows card, the follow-up card and one AppFeatureCard per CompanionKind. The
 * only state shared across cards is selectedKind: each feature card's help callback writes its
 * kind there, and the pane shows CompanionHelpDialog for that kind until dismissal clears it.
 * WindowsAppCard keeps its own dialog flag instead, and every visible phrase is given to
 * companionText as an Arabic and an English pair.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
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
import sa.zalmetra.shared.CompanionArtwork
import sa.zalmetra.shared.CompanionHelpDialog
import sa.zalmetra.shared.CompanionKind
import sa.zalmetra.shared.companionText

/**
 * Showcase of the SMCO apps: the POS as the hub, the Windows edition, the follow-up
 * app and a feature card per companion kind, each with its own help dialog.
 * Managing devices is offered when [onManageDevices] is given.
 */
@Composable
fun SmcoAppsPane(
    onManageDevices: (() -> Unit)? = null,
    onManageFollowup: (() -> Unit)? = null,
    followupIncluded: Boolean = false,
) {
    // Holds the kind whose help dialog is open, or null when none is. Because it is a single
    // value, at most one feature help dialog can be open at a time. rememberSaveable keeps the
    // choice when the activity is recreated, so an open dialog comes back after rotation.
    var selectedKind by rememberSaveable { mutableStateOf<CompanionKind?>(null) }
    // Dismissing sets selectedKind back to null, and the next recomposition then drops the dialog.
    // Opening another card's help simply replaces the kind rather than stacking dialogs.
    selectedKind?.let { kind ->
        CompanionHelpDialog(
            kind = kind,
            onDismiss = { selectedKind = null },
        )
    }
    InterfaceBoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .testTag("smco-apps-page"),
    ) {
        // The two flags split the width into three bands: 760dp and above is wide, under 480dp is
        // narrow, and in between neither flag is set. For example, at 600dp the hub uses the Row
        // branch with 110×88dp artwork, while feature cards still stack at full width. Both flags
        // are recomputed whenever maxWidth changes.
        val isWide = maxWidth >= 760.dp
        val isNarrow = maxWidth < 480.dp
        // verticalScroll measures this Column with unbounded height, so children must not rely on
        // fillMaxHeight or vertical weights. The spacedBy gap of 16dp is the only spacing between
        // sections.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = companionText("تطبيقات SMCO لأعمالك", "SMCO apps for your business"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )

            Surface(
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                // On narrow screens the artwork sits above the text at a fixed 160dp height,
                // because a side-by-side Row would leave too little width for the text.
                if (isNarrow) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        CompanionArtwork(
                            kind = "pos",
                            contentDescription = "SMCO POS",
                            modifier = Modifier.fillMaxWidth().height(160.dp),
                        )
                        hubText()
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Artwork is 200×132dp when wide and 110×88dp in the middle band. hubText
                        // below takes weight(1f), so the text wraps in the remaining width instead
                        // of pushing the image out.
                        CompanionArtwork(
                            kind = "pos",
                            contentDescription = "SMCO POS",
                            modifier = Modifier.width(if (isWide) 200.dp else 110.dp).height(if (isWide) 132.dp else 88.dp),
                        )
                        hubText(modifier = Modifier.weight(1f))
                    }
                }
            }

            // Only the wide flag is passed, so the narrow and middle bands render this card
            // identically.
            WindowsAppCard(wide = isWide)

            // These arguments are passed by position, so their order must follow FollowupAppCard's
            // parameter list. A null onManageFollowup is forwarded unchanged.
            FollowupAppCard(
                isWide,
                followupIncluded,
                onManageFollowup,
            )

            // In wide mode all kinds share one Row and each card gets weight(1f), so widths are
            // equal after the 16dp gaps. For example, two kinds in an 800dp row would each get
            // (800 − 16) / 2 = 392dp.
            if (isWide) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each help lambda captures its own kind, so a card opens the dialog for
                    // itself. A new CompanionKind entry gets a card in both branches without
                    // further changes.
                    CompanionKind.entries.forEach { kind ->
                        AppFeatureCard(
                            kind = kind,
                            modifier = Modifier.weight(1f),
                            help = { selectedKind = kind },
                        )
                    }
                }
            } else {
                // Below 760dp the cards stack vertically, each filling the full width.
                CompanionKind.entries.forEach { kind ->
                    AppFeatureCard(
                        kind = kind,
                        modifier = Modifier.fillMaxWidth(),
                        help = { selectedKind = kind },
                    )
                }
            }

            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // contentDescription is null because the bold heading next to the icon
                        // already carries the meaning.
                        Icon(Icons.Outlined.Devices, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Text(
                            text = companionText("التحكم من الكاشير", "Managed from your cashier"),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        text = companionText(
                            "تفعيل المنيو والشاشات ضمن الاشتراك يتيح ربط الأجهزة. المزايا تتبع صلاحية كل جهاز، وكل جهاز مرتبط يُحتسب من العدد المسموح.",
                            "The menu and displays add-on enables pairing. Each device follows its assigned permissions and counts towards your device allowance.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = companionText(
                            "صور توضيحية للتطبيقات؛ يتغير المظهر حسب الإعدادات.",
                            "Illustrative app previews. Appearance varies with your settings.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The null check smart-casts the parameter, so it can be passed as a non-null
                    // onClick. Without a callback, the footer shows only its two texts.
                    if (onManageDevices != null) {
                        SettingsPrimaryButton(
                            onClick = onManageDevices,
                            modifier = Modifier.testTag("apps-manage-devices"),
                        ) { Text(companionText("إدارة الأجهزة والأكواد", "Manage devices and codes")) }
                    }
                }
            }
        }
    }
}

/**
 * The modifier parameter lets the Row caller give this text block weight(1f), while the Column
 * caller keeps the default. The product name is a fixed literal; only the two lines after it go
 * through companionText.
 */
@Composable
private fun hubText(modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("SMCO POS", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            text = companionText("الكاشير هو مركز العمل", "Your cashier is the hub"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = companionText(
                "منه تدير الأصناف والمبيعات، وتربط أجهزتك وتحدد ما يظهر لكل جهاز.",
                "Manage products and sales, connect your devices and choose what each device can do.",
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun WindowsAppCard(wide: Boolean) {
    // This flag is local to the card and saved across recreation. It is independent of
    // selectedKind, so the Windows dialog and the feature help dialogs never share state.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // The five bullet pairs are rebuilt on each recomposition of the card and rendered in this
    // order.
    val bullets = listOf(
        companionText(
            "بيع سريع بالباركود، مع إدارة الأصناف والمخزون والمشتريات والموردين.",
            "Fast barcode checkout, with products, inventory, purchasing and suppliers.",
        ),
        companionText(
            "عملاء وآجل وتحصيل ومرتجعات، مع مناوبات وصلاحيات وتقارير تفصيلية.",
            "Customers, credit, collections and returns, with shifts, permissions and detailed reports.",
        ),
        companionText(
            "فواتير ضريبية مبسطة وربط إلكتروني، حسب الاشتراك وتهيئة المنشأة.",
            "Simplified tax invoices and e-invoicing integration, subject to your subscription and business setup.",
        ),
        companionText(
            "إدارة منشآت متعددة، وخيار كاشير رئيسي وأجهزة بيع مرتبطة على الشبكة.",
            "Manage multiple businesses, with an optional main cashier and networked checkout terminals.",
        ),
        companionText(
            "أدوات رقابة مالية وتقارير عبر الويب، حسب الترخيص والصلاحيات.",
            "Financial control tools and web reports, according to licensing and permissions.",
        ),
    )
    Card(
        modifier = Modifier.fillMaxWidth().testTag("apps-card-windows"),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // Padding grows from 16dp to 22dp on wide screens, matching the larger logo.
        Column(
            modifier = Modifier.padding(if (wide) 22.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                AsyncImage(
                    model = "file:///android_asset/apps-showcase/windows-logo.png",
                    contentDescription = "SMCO POS Windows",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(if (wide) 110.dp else 76.dp).testTag("apps-logo-windows"),
                )
                // weight(1f) lets the title column take whatever width remains after the logo, so
                // long titles wrap beside it.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        text = "SMCO POS · Windows",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = companionText("إدارة متكاملة على جهازك المكتبي", "Complete management on your desktop"),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // In each row the icon keeps a fixed 18dp size and the text takes the rest with
            // weight(1f). Alignment.Top keeps the icon level with the first line when the text
            // wraps.
            bullets.forEach { bullet ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(bullet, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            }
            Text(
                text = companionText(
                    "نسخة مستقلة لأجهزة Windows بترخيصها وإعداداتها الخاصة.",
                    "A standalone Windows edition with its own license and configuration.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Setting showDialog to true makes the block below compose the AlertDialog on the next
            // recomposition.
            SettingsTonalButton(
                onClick = { showDialog = true },
                modifier = Modifier.testTag("apps-help-windows"),
            ) { Text(companionText("تعرف على التطبيق", "Learn more")) }
        }
    }

    // Both the outside-tap dismiss request and the Close button reset the same flag. The dialog
    // has only a confirm button, so there is no separate cancel path.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showDialog = false },
                    modifier = Modifier.testTag("apps-windows-close"),
                ) { Text(companionText("إغلاق", "Close")) }
            },
            title = { Text(companionText("SMCO POS لأجهزة Windows", "SMCO POS for Windows")) },
            text = {
                Text(
                    text = companionText(
                        "نسخة Windows هي تطبيق مستقل من تطوير سمكو، يشترك معنا في فكرة الربط وإدارة الأعمال، لكنه لا يعمل كواجهة للنسخة الموجودة في أجهزة الأندرويد الخاصة بك.",
                        "The Windows edition is a standalone application developed by SMCO. It shares the same concept of linking and business management, but it does not act as an interface for the version running on your Android devices.",
                    ),
                )
            },
        )
    }
}

/**
 * Bullets are chosen by kind: MENU gets its own three lines, and every other kind falls into the
 * else branch with the order-status lines. Any new kind added later would therefore show those
 * order-status lines.
 */
@Composable
private fun AppFeatureCard(
    kind: CompanionKind,
    modifier: Modifier,
    help: () -> Unit,
) {
    val bullets = if (kind == CompanionKind.MENU) {
        listOf(
            companionText("عرض جذاب للأصناف والصور والأسعار بمظاهر متنوعة.", "Beautiful product photos and prices in a choice of styles."),
            companionText("عرض سلة الكاشير للعميل، أو إتاحة الطلب من المنيو حسب صلاحية الجهاز.", "Show the cashier's cart or let customers order, according to device permissions."),
            companionText(
                "أوضاع الموظف لإرسال طلبات الطاولات أو متابعة التسليم، حسب الصلاحية.",
                "Staff modes for sending table orders or managing handoff, according to permissions.",
            ),
        )
    } else {
        listOf(
            companionText("أرقام الطلبات قيد التجهيز والجاهزة واضحة أمام العميل.", "Clearly display preparing and ready order numbers."),
            companionText("حالات محدثة من الكاشير وفريق العمل لتسهيل الاستلام.", "Updated order states from the cashier and staff to make collection easier."),
            companionText("مناسب للتابلت وشاشات العرض والتلفاز، مع صور الأصناف الاختيارية.", "Works on tablets and TV displays, with optional product photos."),
        )
    }
    // The caller's modifier carries either weight(1f) or fillMaxWidth, and the test tag is
    // appended after it. The tag embeds kind.code, so tags stay unique only while codes are
    // unique.
    Card(
        modifier = modifier.testTag("apps-card-${kind.code}"),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // The artwork is a direct child of the Card, outside the 18dp padded column, so it spans
        // the card edge to edge. aspectRatio(1.5f) ties its height to the card width: a 300dp-wide
        // card gets a 200dp-tall image.
        CompanionArtwork(
            kind = kind.code,
            contentDescription = kind.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.5f).testTag("apps-art-${kind.code}"),
        )
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = kind.title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = kind.heading,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            bullets.forEach { bullet ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(bullet, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The card does not own a dialog; clicking only invokes help, which in SmcoAppsPane
            // sets selectedKind to this card's kind.
            SettingsTonalButton(
                onClick = help,
                modifier = Modifier.testTag("apps-help-${kind.code}"),
            ) { Text(companionText("تعرف على التطبيق", "Learn more")) }
        }
    }
}
