/*
 * Builds Compose keyboard options for number and phone fields. Each call returns a new options
 * object.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.intl.LocaleList

// Numeric inputs hint an English (en-US) keyboard.
fun numericKeyboard(): KeyboardOptions =
    KeyboardOptions(keyboardType = KeyboardType.Number, hintLocales = LocaleList("en-US"))

/**
 * Uses the same en-US hint as numericKeyboard, but with the phone keyboard type.
 */
fun phoneKeyboard(): KeyboardOptions =
    KeyboardOptions(keyboardType = KeyboardType.Phone, hintLocales = LocaleList("en-US"))
