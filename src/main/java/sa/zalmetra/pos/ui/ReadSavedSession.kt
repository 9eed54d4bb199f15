/*
 * Wraps SavedSession.read() and passes its nullable pair through unchanged.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.security.SavedSession

private fun readSavedSession(session: SavedSession): Pair<String, String>? = session.read()
