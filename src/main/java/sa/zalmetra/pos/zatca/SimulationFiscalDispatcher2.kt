package sa.zalmetra.pos.zatca

/**
 * Sends through [SimulationEndpoints.post] unless another transport is supplied.
 */
class SimulationFiscalDispatcher(
    private val post: (url: String, body: String, authorization: String) -> SimulationResponse =
        SimulationEndpoints::post,
)
