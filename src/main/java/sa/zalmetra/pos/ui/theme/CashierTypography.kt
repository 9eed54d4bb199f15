/*
 * The type scale of the modern cashier designs: the bundled cashier fonts in three weights. Like
 * the riyal currency font of the other themes, they carry the riyal sign that Money.format writes.
 */
package sa.zalmetra.pos.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import sa.zalmetra.pos.R
import sa.zalmetra.shared.typographyIn

private val cashierFonts = FontFamily(
    Font(R.font.cashier_regular, FontWeight.Normal),
    Font(R.font.cashier_medium, FontWeight.Medium),
    Font(R.font.cashier_bold, FontWeight.Bold),
)

fun cashierTypography(): Typography = typographyIn(cashierFonts)
