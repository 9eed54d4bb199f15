/*
 * The support contact line shown in licence and recovery dialogs: a button that opens a WhatsApp
 * chat with support (the number the online activation pane sends requests to). When no app can
 * open the link, the number is shown instead.
 */
package sa.zalmetra.pos.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.R
import sa.zalmetra.shared.tr

private const val SupportWhatsApp = "966500000000"

@Composable
fun SupportContact() {
    val context = LocalContext.current
    var unavailable by remember { mutableStateOf(false) }
    Column {
        TextButton(onClick = {
            unavailable = runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$SupportWhatsApp")))
            }.isFailure
        }) {
            Image(painterResource(R.drawable.ic_whatsapp_support), null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(tr("تواصل مع الدعم عبر واتساب"))
        }
        if (unavailable) Text("+$SupportWhatsApp", style = MaterialTheme.typography.bodySmall)
    }
}
