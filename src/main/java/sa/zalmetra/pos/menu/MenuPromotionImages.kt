/*
 * Chooses which promotion image URIs to show, based on the saved settings.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject

fun menuPromotionImageUris(settings: JSONObject, images: List<String>): List<String> {
    // Without a saved selection only the first image is used.
    val saved = settings.optJSONArray("promoImages") ?: return images.take(1)
    val selected = buildSet {
        for (index in 0 until saved.length()) add(saved.optString(index))
    }
    // Output follows the order of images, not of the saved list: images [a,b,c] with saved [c,a]
    // gives [a,c].
    return images.filter(selected::contains).distinct()
}
