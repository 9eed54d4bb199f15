/*
 * Holds composable lambdas that each show one fixed Arabic label in a Text, after passing it
 * through tr. Because the object is a singleton, each field keeps one lambda instance that callers
 * can reuse across recompositions.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

object `ComposableSingletons$ProductEditorDialogKt` {
    /**
     * The RowScope receiver makes this fit slots typed RowScope.() -> Unit, the type Material3
     * buttons use for their content. The plain () -> Unit fields fit other slots.
     */
    internal var `lambda$1902361384`: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("حفظ وإضافة صنف آخر"))
    }
        /**
         * With a private setter, code elsewhere in the module can read the lambda but never
         * reassign it.
         */
        private set

    internal var `lambda$-747871791`: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("إلغاء"))
    }
        private set

    internal var `lambda$1317101333`: @Composable () -> Unit = @Composable {
        Text(tr("إضافة صنف جديد"))
    }
        private set

    internal var `lambda$420904872`: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("المعرض"))
    }
        private set

    internal var `lambda$90061329`: @Composable RowScope.() -> Unit = @Composable {
        Text(tr("الكاميرا"))
    }
        private set

    internal var `lambda$808941668`: @Composable () -> Unit = @Composable {
        Text(tr("اسم الصنف بالعربية"))
    }
        private set

    internal var `lambda$468475021`: @Composable () -> Unit = @Composable {
        Text(tr("اسم الصنف بالإنجليزية"))
    }
        private set

    internal var `lambda$-98437012`: @Composable () -> Unit = @Composable {
        Text(tr("سعر البيع بالريال"))
    }
        private set
}
