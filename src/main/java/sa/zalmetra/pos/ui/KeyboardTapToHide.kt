/*
 * Makes a tap on the modified element clear focus, so any focused text field loses it.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

@Composable
fun Modifier.hideKeyboardOnTapOutside(): Modifier {
    val focusManager = LocalFocusManager.current
    // Remembering the handler per focus manager keeps pointerInput from restarting its tap
    // detection on every recomposition.
    val handler = remember(focusManager) {
        PointerInputEventHandler {
            detectTapGestures(onTap = {
                focusManager.clearFocus()
            })
        }
    }
    return this.pointerInput(focusManager, handler)
}
