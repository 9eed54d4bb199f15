/*
 * Turns the repository's list of missing phase two items into the readiness message.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.shared.tr

/**
 * تحميل حالة جاهزية المرحلة الثانية: قراءة النواقص، فصلها بأسطر،
 * ووضع نص احتياطي عند الفراغ.
 */
internal suspend fun loadPhaseTwoReadiness(
    repository: FiscalModeRepository,
    messageState: MutableState<String?>
) {
    val items = repository.readiness(FiscalMode.PHASE_TWO)
    // Each item becomes a bullet line, so [a, b] gives "• a\n• b"; an empty list joins to an empty
    // string, and the tr fallback text is shown instead.
    messageState.value =
        items.joinToString("\n") { "• $it" }.ifBlank {
            tr("جاهز للانتقال")
        }
}
