/*
 * Shared suspend lambda that does nothing, for any place expecting a suspend Unit action.
 */
package sa.zalmetra.pos.data

internal val unit: suspend () -> Unit = {}
