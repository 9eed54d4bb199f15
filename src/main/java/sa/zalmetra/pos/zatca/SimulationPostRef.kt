/*
 * Wraps a SimulationEndpoints instance so that a post can be called like a function with three
 * strings.
 */
package sa.zalmetra.pos.zatca

/**
 * Forwards the endpoint, authorization and body to [SimulationEndpoints.post].
 */
private class SimulationPostRef(private val endpoints: SimulationEndpoints) {
    operator fun invoke(endpoint: String, authorization: String, body: String): SimulationResponse =
        endpoints.post(endpoint, body, authorization)
}
