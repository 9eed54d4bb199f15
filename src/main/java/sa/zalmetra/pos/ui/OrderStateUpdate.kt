/*
 * Packs two strings and a long, in argument order, into a Triple without changing them.
 */
package sa.zalmetra.pos.ui

private class OrderStateUpdate : suspend (String, String, Long) -> Triple<String, String, Long> {
    override suspend fun invoke(
        first: String,
        second: String,
        third: Long
    ): Triple<String, String, Long> = Triple(first, second, third)
}
