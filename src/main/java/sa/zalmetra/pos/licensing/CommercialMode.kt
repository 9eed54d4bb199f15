/*
 * Lists the commercial states, with LOADING as the initial default.
 */
package sa.zalmetra.pos.licensing

enum class CommercialMode { LOADING, LICENSED, TRIAL, READ_ONLY }
