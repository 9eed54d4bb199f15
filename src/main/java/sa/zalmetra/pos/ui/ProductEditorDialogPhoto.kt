/*
 * Passes the current image URI to ProductPhoto.persist, returning its string result.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun persistProductPhoto(context: Context, imageUri: MutableState<String>): String? =
    ProductPhoto.persist(context, imageUri.value)
