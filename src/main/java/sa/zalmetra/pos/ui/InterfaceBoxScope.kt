/*
 * Wraps a BoxWithConstraintsScope and works out its dp bounds from the pixel constraints using a
 * given density rather than the box's own. All other members delegate to the wrapped scope.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

// Reports the delegate's constraints in dp converted with the given density.
internal class InterfaceBoxScope(
    scope: BoxWithConstraintsScope,
    density: Density
) : BoxWithConstraintsScope by scope {
    /**
     * All four values are computed once, when the object is constructed.
     */
    override val minWidth = with(density) { constraints.minWidth.toDp() }
    override val minHeight = with(density) { constraints.minHeight.toDp() }
    /**
     * An unbounded pixel constraint becomes Dp.Infinity rather than having its infinite pixel
     * value converted.
     */
    override val maxWidth = with(density) { if (constraints.hasBoundedWidth) constraints.maxWidth.toDp() else Dp.Infinity }
    override val maxHeight = with(density) { if (constraints.hasBoundedHeight) constraints.maxHeight.toDp() else Dp.Infinity }
}
