/*
 * Pairs a settings entry's key and title with the callback that opens it.
 */
package sa.zalmetra.pos.ui

data class SettingsDestination(
    val key: String,
    val title: String,
    val open: () -> Unit,
)
