/*
 * Shows a button that opens the privacy policy page in another app. If that page cannot be opened,
 * it falls back to showing the address as plain text. Both labels are passed to companionText in
 * Arabic and English.
 */
package sa.zalmetra.shared

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

@Composable
fun PrivacyPolicyLink(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // This is held with remember only, not saved state, so the fallback text is lost when the
    // activity is recreated.
    val unavailable = remember { mutableStateOf(false) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(
            onClick = {
                unavailable.value = runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://menu-vendor.example/privacy"))
                    )
                }.isFailure
            },
            modifier = Modifier.testTag("privacy-policy-link"),
            content = {
                Text(companionText("سياسة الخصوصية", "Privacy policy"))
            },
        )
        if (unavailable.value) {
            Text(
                text = companionText(
                    "سياسة الخصوصية: menu-vendor.example/privacy — افتح الرابط من متصفح متصل بالإنترنت.",
                    "Privacy policy: menu-vendor.example/privacy — open this address in an internet browser.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
