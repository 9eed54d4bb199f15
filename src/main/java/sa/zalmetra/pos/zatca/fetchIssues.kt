/*
 * Returns the issues array from the onboarding engine's diagnostic JSON.
 */
package sa.zalmetra.pos.zatca

import org.json.JSONArray

suspend fun fetchIssues(engine: SimulationOnboarding): JSONArray =
    engine.diagnostic().getJSONArray("issues")
