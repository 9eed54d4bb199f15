/*
 * Reusable click handler that, when invoked, makes its category the one currently being edited.
 */
package sa.zalmetra.pos.ui

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.CategoryEntity

internal class EditCategoryAction(private val  category: CategoryEntity, private val editing: MutableState<CategoryEntity?>) : () -> Unit {
    override fun invoke() { editing.value = category }
}
