/*
 * Shared suspend lambda that returns true with no side effects.
 */
package sa.zalmetra.pos.data

internal val alwaysTrue: suspend () -> Boolean = { true }
