/*
 * Holds fixed composable content for a cashier cart row, made of translated text labels and 20 dp
 * outlined icons. Each value is created once when the object initializes, so every reference
 * shares one lambda instance instead of allocating a new one per recomposition. None of them reads
 * outside state, which is why each is registered with tracked set to false. Callers invoke them as
 * slot content and pass the Composer and change flags that the Function2 type carries.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.tr

// Shared, capture-free composable lambdas used by the cashier cart row.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CashierCartRowKt` {

    /**
     * This is the label for editing options. tr runs on every composition rather than at
     * initialization, so the text is resolved each time it is drawn.
     */
    internal val `lambda$1700700946`: Function2<Composer, Int, Unit> = composableLambdaInstance(1700700946, false, @Composable {
        Text(tr("تعديل الخيارات"))
    }) as Function2<Composer, Int, Unit>

    /**
     * The options, gift and notes icons pass a null contentDescription, so accessibility services
     * do not announce them on their own.
     */
    internal val `lambda$2123712815`: Function2<Composer, Int, Unit> = composableLambdaInstance(2123712815, false, @Composable {
        Icon(imageVector = Icons.Outlined.Tune, contentDescription = null, modifier = Modifier.size(20.dp))
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$_1036329256`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1036329256, false, @Composable {
        Icon(imageVector = Icons.Outlined.CardGiftcard, contentDescription = null, modifier = Modifier.size(20.dp))
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$782548826`: Function2<Composer, Int, Unit> = composableLambdaInstance(782548826, false, @Composable {
        Text(tr("ملاحظات"))
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$_724938185`: Function2<Composer, Int, Unit> = composableLambdaInstance(-724938185, false, @Composable {
        Icon(imageVector = Icons.Outlined.EditNote, contentDescription = null, modifier = Modifier.size(20.dp))
    }) as Function2<Composer, Int, Unit>

    /**
     * The decrease and increase icons, unlike the others, carry translated descriptions so screen
     * readers can name these controls.
     */
    internal val `lambda$_669315033`: Function2<Composer, Int, Unit> = composableLambdaInstance(-669315033, false, @Composable {
        Icon(imageVector = Icons.Outlined.Remove, contentDescription = tr("إنقاص"), modifier = Modifier.size(20.dp))
    }) as Function2<Composer, Int, Unit>

    internal val `lambda$_105450992`: Function2<Composer, Int, Unit> = composableLambdaInstance(-105450992, false, @Composable {
        Icon(imageVector = Icons.Outlined.Add, contentDescription = tr("زيادة"), modifier = Modifier.size(20.dp))
    }) as Function2<Composer, Int, Unit>
}
