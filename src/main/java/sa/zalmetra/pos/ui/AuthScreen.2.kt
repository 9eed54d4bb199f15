/*
 * Defines reusable composable lambdas for an info icon, a language toggle button, three field
 * labels and a button label. Most show Arabic source text through tr, while the toggle picks its
 * literal label from AppLanguage.english.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

/**
 * The tr result is the icon's content description rather than visible text.
 */
internal val helpIconContent: @Composable () -> Unit = {
    Icon(Icons.Outlined.Info, tr("مساعدة الدخول"))
}

/**
 * The toggle labels skip tr, and the two leading spaces put a gap after the 18dp icon.
 */
internal val languageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Translate, null, modifier = Modifier.size(18.dp))
    Text(if (AppLanguage.english) "  العربية" else "  English")
}

/**
 * These labels take no RowScope receiver, so they fit slots typed as plain composable lambdas.
 */
internal val pinLabelContent: @Composable () -> Unit = { Text(tr("الرقم السري")) }
internal val newPinLabelContent: @Composable () -> Unit = { Text(tr("رقم سري جديد")) }
internal val confirmPinLabelContent: @Composable () -> Unit = { Text(tr("تأكيد الرقم السري")) }
internal val createAccountButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("إنشاء حساب")) }
