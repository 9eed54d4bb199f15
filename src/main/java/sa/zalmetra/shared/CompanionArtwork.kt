/*
 * The picture and the help dialog of a companion app on the apps page. The artwork is the app's
 * icon drawn on its container colour (the point of sale, the menu or the order display, by kind
 * code); the help dialog gives the kind's title, heading and description.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CompanionArtwork(kind: String, contentDescription: String, modifier: Modifier = Modifier) {
    val icon = when (kind) {
        "menu" -> Icons.Outlined.RestaurantMenu
        "display" -> Icons.Outlined.Tv
        else -> Icons.Outlined.PointOfSale
    }
    Box(modifier.background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxSize(0.5f), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

@Composable
fun CompanionHelpDialog(kind: CompanionKind, onDismiss: () -> Unit) {
    ScreenAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(companionText("حسنًا", "OK")) } },
        title = { Text(kind.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(kind.heading, fontWeight = FontWeight.Bold)
                Text(kind.description)
            }
        },
    )
}
