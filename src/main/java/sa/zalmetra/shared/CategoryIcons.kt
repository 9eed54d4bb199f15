/*
 * Lists every selectable category icon in a fixed order and maps a stored key back to its entry.
 * Keys starting with CAFE_ draw the custom vectors from CafeCategoryVectors, the rest use Material
 * outlined icons, and NONE carries a null image. find scans the list in order and compares keys
 * exactly, so the match is case-sensitive.
 */
package sa.zalmetra.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BakeryDining
import androidx.compose.material.icons.outlined.Blender
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Coffee
import androidx.compose.material.icons.outlined.Cookie
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.EggAlt
import androidx.compose.material.icons.outlined.EmojiFoodBeverage
import androidx.compose.material.icons.outlined.Fastfood
import androidx.compose.material.icons.outlined.Icecream
import androidx.compose.material.icons.outlined.LocalBar
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.LocalPizza
import androidx.compose.material.icons.outlined.LunchDining
import androidx.compose.material.icons.outlined.OutdoorGrill
import androidx.compose.material.icons.outlined.RamenDining
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.RiceBowl
import androidx.compose.material.icons.outlined.SetMeal
import androidx.compose.material.icons.outlined.SoupKitchen
import androidx.compose.material.icons.outlined.Tapas
import androidx.compose.material.icons.outlined.WaterDrop

/**
 * The list is built once, when the object is first accessed. Each entry's name is still recomputed
 * on every read, so labels follow the current tr result.
 */
object CategoryIcons {
    /**
     * Order matters here, because the first element is also find's fallback, so NONE has to stay
     * first, and callers have to handle its null image. find takes the first match, so a
     * duplicated key would hide every later entry with it, and all keys here are distinct. For
     * example, find("TEA") returns the EmojiFoodBeverage entry, while find("tea") matches nothing
     * and returns NONE. Renaming a key makes lookups with the old key fall back to NONE.
     */
    val all = listOf(
        CategoryIcon("NONE", "بدون أيقونة", null),
        CategoryIcon("CAFE_DRINK", "مشروبات • منيو", CafeCategoryVectors.drink),
        CategoryIcon("CAFE_COFFEE", "قهوة • منيو", CafeCategoryVectors.coffee),
        CategoryIcon("CAFE_CAKE", "حلويات • منيو", CafeCategoryVectors.cake),
        CategoryIcon("CAFE_BURGER", "مأكولات • منيو", CafeCategoryVectors.burger),
        CategoryIcon("CAFE_OTHER", "أخرى • منيو", CafeCategoryVectors.other),
        CategoryIcon("COFFEE", "قهوة", Icons.Outlined.Coffee),
        CategoryIcon("HOT_DRINK", "مشروبات ساخنة", Icons.Outlined.LocalCafe),
        CategoryIcon("TEA", "شاي", Icons.Outlined.EmojiFoodBeverage),
        CategoryIcon("COLD_DRINK", "مشروبات باردة", Icons.Outlined.LocalDrink),
        CategoryIcon("JUICE", "عصائر", Icons.Outlined.LocalBar),
        CategoryIcon("SMOOTHIE", "سموذي", Icons.Outlined.Blender),
        CategoryIcon("WATER", "مياه", Icons.Outlined.WaterDrop),
        CategoryIcon("DESSERT", "حلويات", Icons.Outlined.Cake),
        CategoryIcon("ICE_CREAM", "آيس كريم", Icons.Outlined.Icecream),
        CategoryIcon("COOKIE", "كوكيز", Icons.Outlined.Cookie),
        CategoryIcon("BAKERY", "مخبوزات", Icons.Outlined.BakeryDining),
        CategoryIcon("BREAKFAST", "فطور", Icons.Outlined.EggAlt),
        CategoryIcon("BURGER", "برجر", Icons.Outlined.LunchDining),
        CategoryIcon("PIZZA", "بيتزا", Icons.Outlined.LocalPizza),
        CategoryIcon("SANDWICH", "ساندويتش", Icons.Outlined.Fastfood),
        CategoryIcon("MEALS", "وجبات", Icons.Outlined.Restaurant),
        CategoryIcon("GRILL", "مشويات", Icons.Outlined.OutdoorGrill),
        CategoryIcon("SEAFOOD", "مأكولات بحرية", Icons.Outlined.SetMeal),
        CategoryIcon("SOUP", "شوربة", Icons.Outlined.SoupKitchen),
        CategoryIcon("NOODLES", "نودلز", Icons.Outlined.RamenDining),
        CategoryIcon("RICE", "أرز", Icons.Outlined.RiceBowl),
        CategoryIcon("SALAD", "سلطات", Icons.Outlined.Eco),
        CategoryIcon("SIDES", "إضافات", Icons.Outlined.Tapas),
        CategoryIcon("KIDS", "وجبات أطفال", Icons.Outlined.ChildCare),
        CategoryIcon("OFFERS", "عروض", Icons.Outlined.LocalOffer)
    )

    // Unknown keys fall back to the first entry ("NONE").
    fun find(key: String) = all.firstOrNull { it.key == key } ?: all.first()
}
