/*
 * Holds a correlated SQL subquery for a document's latest transmission state.
 */
package sa.zalmetra.pos.fiscal

/**
 * The outer query must alias its table as p; with no events, the subquery yields null.
 */
const val LATEST_STATE =
    "(SELECT e.state FROM fiscal_transmission_events e " +
        "WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)"
