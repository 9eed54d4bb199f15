/*
 * Keeps the icon slots for the settings screens as shared top-level composable lambdas, each
 * drawing one Material icon. Only the back icon carries a content description.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.tr

internal val settingsBackIcon: @Composable() () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = tr("رجوع")
    )
}

/**
 * A null contentDescription makes accessibility services skip this icon, so any spoken label must
 * come from the control around it.
 */
internal val settingsSearchIcon: @Composable() () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = null
    )
}

/**
 * The size modifier fixes this icon at 18.dp instead of Icon's default 24.dp.
 */
internal val settingsCheckIcon: @Composable() () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Outlined.Check,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}
