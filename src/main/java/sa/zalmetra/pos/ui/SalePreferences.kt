/*
 * Holds the sale screen's display settings as Compose snapshot state, so composables that read the
 * public properties recompose when a setter changes a value. initialize loads every value from two
 * SharedPreferences files: "app-interface" for sharp corners and "appearance" for the rest. It
 * should run before the UI reads anything; until then the field defaults below apply. Each setter
 * updates the in-memory state first and then writes with apply(), so callers are not blocked on
 * disk. productName uses the bilingual setting to choose how a product label is built.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.localizedName

object SalePreferences {
    /**
     * Private mutable holders behind read-only delegated properties; only initialize and the
     * setters in this object write them.
     */
    private val productSharpCornersState = mutableStateOf(false)
    private val productPhotoFullState = mutableStateOf(false)
    /**
     * Null means no opacity has ever been stored, which is the auto mode that the two alpha
     * functions above resolve.
     */
    private val productCaptionOpacityState = mutableStateOf<Int?>(null)
    private val defaultOrderTypeState = mutableStateOf("TAKEAWAY")
    private val bilingualNamesState = mutableStateOf(false)
    private val alwaysShowCartState = mutableStateOf(false)
    private val openOptionalOptionsState = mutableStateOf(false)
    private val showItemNotesState = mutableStateOf(true)

    val productSharpCorners: Boolean by productSharpCornersState
    val productPhotoFull: Boolean by productPhotoFullState
    val productCaptionOpacity: Int? by productCaptionOpacityState
    val defaultOrderType: String by defaultOrderTypeState
    val bilingualNames: Boolean by bilingualNamesState
    val alwaysShowCart: Boolean by alwaysShowCartState
    val openOptionalOptions: Boolean by openOptionalOptionsState
    val showItemNotes: Boolean by showItemNotesState

    // Caption opacity as 0..100 when set; `null` is the auto mode, where the
    // modern tile falls back to 0.16.
    fun modernCaptionAlpha(): Float = productCaptionOpacity?.let { it / 100f } ?: 0.16f

    // Classic photo tiles: 0..100 when set, otherwise `neutral` picks the auto
    // default (1.0 for neutral tiles, 0.48 otherwise).
    fun captionAlpha(neutral: Boolean): Float =
        productCaptionOpacity?.let { it / 100f } ?: if (neutral) 1f else 0.48f

    fun initialize(context: Context) {
        // Sharp corners are stored in a different preferences file from every other setting, so
        // setProductSharpCorners must write to that same file and key.
        productSharpCornersState.value = context.getSharedPreferences("app-interface", Context.MODE_PRIVATE)
            .getBoolean("product-sharp-corners", false)
        val prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        productPhotoFullState.value = prefs.getBoolean("product_photo_full", false)
        // Fully transparent stays a real choice, hence the contains() probe
        // instead of a magic "unset" value.
        productCaptionOpacityState.value =
            if (prefs.contains("product_caption_opacity")) prefs.getInt("product_caption_opacity", 48).coerceIn(0, 100) else null
        // A missing value (null from getString) or an id that is not in ServiceTypes.ids falls
        // back to "TAKEAWAY", so defaultOrderType always holds a known id.
        defaultOrderTypeState.value = prefs.getString("default_order_type", "TAKEAWAY")
            .takeIf { it in ServiceTypes.ids } ?: "TAKEAWAY"
        bilingualNamesState.value = prefs.getBoolean("sale_bilingual_names", false)
        alwaysShowCartState.value = prefs.getBoolean("always_show_cart", false)
        showItemNotesState.value = prefs.getBoolean("show_item_notes", true)
        openOptionalOptionsState.value = prefs.getBoolean("open_optional_options", false)
    }

    fun setProductSharpCorners(context: Context, value: Boolean) {
        productSharpCornersState.value = value
        context.getSharedPreferences("app-interface", Context.MODE_PRIVATE)
            .edit().putBoolean("product-sharp-corners", value).apply()
    }

    /**
     * With persist = false only the live state changes; the stored value stays as it was and
     * returns on the next initialize.
     */
    fun setProductPhotoFull(context: Context, value: Boolean, persist: Boolean = true) {
        productPhotoFullState.value = value
        if (persist) {
            context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putBoolean("product_photo_full", value).apply()
        }
    }

    fun setCaptionOpacity(context: Context, value: Int, persist: Boolean = true) {
        // Clamped before it is both shown and stored: for example, 130 becomes 100 and -5 becomes
        // 0.
        productCaptionOpacityState.value = value.coerceIn(0, 100)
        if (persist) {
            context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putInt("product_caption_opacity", value.coerceIn(0, 100)).apply()
        }
    }

    fun setDefaultOrderType(context: Context, value: String) {
        // Throws IllegalArgumentException for an unknown id before the state or the preferences
        // are touched.
        require(value in ServiceTypes.ids)
        defaultOrderTypeState.value = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putString("default_order_type", value).apply()
    }

    fun setBilingualNames(context: Context, value: Boolean) {
        bilingualNamesState.value = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("sale_bilingual_names", value).apply()
    }

    fun productName(product: ProductEntity): String =
        if (bilingualNames) {
            // Trims both names, drops blank ones and removes duplicates: nameEn "Tea" with nameAr
            // null gives "Tea", and two equal names show once. If both names are null or blank,
            // the result is an empty string.
            listOfNotNull(product.nameAr, product.nameEn)
                .map(String::trim)
                .filter(String::isNotEmpty)
                .distinct()
                .joinToString(" · ")
        } else {
            localizedName(product.nameAr, product.nameEn)
        }

    fun setAlwaysShowCart(context: Context, value: Boolean) {
        alwaysShowCartState.value = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("always_show_cart", value).apply()
    }

    fun setOptionalOptions(context: Context, value: Boolean) {
        openOptionalOptionsState.value = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("open_optional_options", value).apply()
    }

    fun setItemNotes(context: Context, value: Boolean) {
        showItemNotesState.value = value
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("show_item_notes", value).apply()
    }
}
