/*
 * Runs the license callback on the main dispatcher, then always returns false.
 */
package sa.zalmetra.pos.licensing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun licenseOnMain(
    onLicense: (String) -> Unit,
    value: String,
): Boolean = withContext(Dispatchers.Main) {
    onLicense(value)
    false
}
