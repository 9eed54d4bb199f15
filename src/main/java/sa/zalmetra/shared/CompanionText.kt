/*
 * Picks the English or the Arabic text of the companion-app screens by the app language. These
 * screens carry both texts themselves instead of going through the tr dictionary.
 */
package sa.zalmetra.shared

fun companionText(arabic: String, english: String): String =
    if (AppLanguage.english) english else arabic
