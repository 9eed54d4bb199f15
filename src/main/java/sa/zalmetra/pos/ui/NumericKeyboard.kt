/*
 * Digit filters drop non-digits and turn any script's digits into ASCII. Each keyboard option
 * preset requests a numeric-style keyboard and hints the en-US locale.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.intl.LocaleList

/** Keeps only the digits of any script, converted to ASCII digits. */
fun String.asciiDigits(): String = mapNotNull { char -> char.digitToIntOrNull()?.toString() }.joinToString("")

fun phoneKeyboardOptions() = KeyboardOptions(keyboardType = KeyboardType.Phone, hintLocales = LocaleList("en-US"))

/** ASCII telephone digits, cut to at most 15. */
fun String.phoneDigits(): String = mapNotNull { char -> char.digitToIntOrNull()?.toString() }.joinToString("").take(15)

fun integerKeyboardOptions() = KeyboardOptions(keyboardType = KeyboardType.Number, hintLocales = LocaleList("en-US"))

fun decimalKeyboardOptions() = KeyboardOptions(keyboardType = KeyboardType.Decimal, hintLocales = LocaleList("en-US"))

fun pinKeyboardOptions() = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, hintLocales = LocaleList("en-US"))
