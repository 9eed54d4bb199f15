/*
 * Fetches request issues on the IO dispatcher, then assigns the resulting JSONArray to the Compose
 * state back on the caller's context.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun loadRequestIssues(engine: SimulationOnboarding, state: MutableState<JSONArray>) {
    val issues = withContext(Dispatchers.IO) { fetchIssues(engine) }
    state.value = issues
}
