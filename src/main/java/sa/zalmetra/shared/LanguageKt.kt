/*
 * Translates Arabic keys into the active language and fills numbered {n} placeholders from the
 * arguments. It also offers a button that flips the language.
 */
package sa.zalmetra.shared

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val placeholderPattern = Regex("""\{(\d+)\}""")

// Arabic is the source of truth. English text is selected only from the englishStrings
// dictionary; a missing key falls back to the Arabic text.
// No English dictionary is in the first commit: every key falls back to its Arabic text.
private val englishStrings: Map<String, String> = emptyMap()

fun tr(key: String, vararg arguments: Any): String =
    trInLanguage(AppLanguage.english, key, *arguments)

fun trInLanguage(english: Boolean, key: String, vararg arguments: Any): String {
    val template = if (english) englishStrings[key] ?: key else key
    if (arguments.isEmpty()) return template
    // Each {n} takes arguments[n]. An index past the end leaves the placeholder as written, so a
    // key "{0}-{2}" with the single argument 5 gives "5-{2}".
    return placeholderPattern.replace(template) { match ->
        arguments.getOrNull(match.groupValues[1].toInt())?.toString() ?: match.value
    }
}

/**
 * A null or blank English name falls back to the Arabic one, even in English mode.
 */
fun localizedName(arabic: String, english: String?): String =
    if (AppLanguage.english && !english.isNullOrBlank()) english else arabic

@Composable
fun LanguageButton() {
    val context = LocalContext.current
    TextButton(onClick = { AppLanguage.toggle(context) }) {
        Text(if (AppLanguage.english) "AR" else "EN")
    }
}
