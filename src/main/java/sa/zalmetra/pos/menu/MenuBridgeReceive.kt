/*
 * Validates an order sent by a menu device and stores it. It checks the id, replays, device mode,
 * license, cart reset version and notes, then reprices every line from the catalog and enabled
 * promotions, rejecting any line whose client price differs. It then builds the stored order,
 * applying mode-specific rules for service type, table and payment claim, and tags it with the
 * newest open cash shift before store.receive. Every rejection throws before store.receive, so a
 * failed request stores nothing; afterwards pendingCount is recomputed and a chime plays if it
 * rose.
 */
package sa.zalmetra.pos.menu

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.shared.tr

internal suspend fun MenuBridge.receiveMenuOrder(body: JSONObject, device: String): JSONObject {
    val orderId = body.getString("id")
    // The parsed value is discarded; fromString only makes a malformed id throw
    // IllegalArgumentException.
    UUID.fromString(orderId)
    // An id already stored for this device returns the earlier result before any other check, so a
    // retried request is not rejected by a later license, reset or price change.
    store.existing(orderId, device)?.let { return it }
    if (store.deviceMode(device) !in setOf("MENU", "INTERNAL")) {
        throw IllegalArgumentException("هذا الجهاز مخصص لمتابعة وتسليم الطلبات ولا يرسل طلبات جديدة")
    }
    if (!licenseAllowed()) {
        throw IllegalStateException(tr("انتهى الاشتراك؛ لا تُستقبل طلبات جديدة حتى التجديد. الطلبات السابقة تُجهز وتتابع كالمعتاد."))
    }
    // A missing reset counts as 0 and must equal the device's current reset version, so a cart
    // built before the cashier cleared it is refused.
    if (body.optLong("reset", 0L) != store.resetVersion(device)) {
        throw IllegalArgumentException(tr("تم تفريغ السلة من الكاشير؛ ابدأ طلبًا جديدًا"))
    }
    val notes = body.optString("notes")
    if (!sa.zalmetra.shared.MenuOrderNotes.valid(notes)) {
        throw IllegalArgumentException(tr("ملاحظات الطلب أطول من المسموح أو تحتوي أحرفًا غير صالحة"))
    }
    if (notes.isNotBlank() && !store.notesAllowed(device)) {
        throw IllegalArgumentException(tr("ملاحظات الطلب غير مفعلة لهذا الجهاز؛ راجع الكاشير"))
    }
    val lines = body.getJSONArray("items")
    if (lines.length() !in 1..50) throw IllegalArgumentException(tr("السلة فارغة أو كبيرة جدًا"))
    val seen = mutableSetOf<String>()
    val items = JSONArray()
    val promotions = db.programsDao().enabledPromotions()
    val now = System.currentTimeMillis()
    var total = 0L
    for (i in 0 until lines.length()) {
        val line = lines.getJSONObject(i)
        val productId = line.getString("id")
        val chosenIds = sa.zalmetra.shared.ProductOptions.ids(line.optJSONArray("choices"))
        // The key joins the product id with its chosen option ids, so a product may appear twice
        // only with different choices, and an exact repeat fails require.
        require(seen.add(sa.zalmetra.shared.ProductOptions.key(productId, chosenIds))) // رقم الصنف لا يضاعف النسخة بخيار مختلف.
        val quantity = line.getInt("quantity")
        require(quantity in 1..99)
        val product = db.catalogDao().findProduct(productId)
            ?: throw IllegalStateException(tr("الصنف غير موجود"))
        val visibility = store.options(productId)
        // إخفاء القسم من البيع يخفي أصنافه حتى عن الصنف الفردي.
        val categoryHiddenForSale = product.categoryId?.let { categoryId ->
            db.catalogDao().allCategoriesIncludingInactive().firstOrNull { it.id == categoryId }
        }?.forSale == false
        // Any one of these flags hides the product; missing visibility keys default to visible and
        // available.
        if (!product.isActive || product.isDeleted ||
            categoryHiddenForSale ||
            !visibility.optBoolean("visible", true) ||
            !visibility.optBoolean("available", true)
        ) {
            throw IllegalArgumentException(tr("أحد الأصناف غير متاح؛ حدّث المنيو"))
        }
        val optionGroups = sa.zalmetra.shared.ProductOptions.decode(product.optionsJson)
        val finalChoices = sa.zalmetra.shared.ProductOptions.select(optionGroups, chosenIds)
        val activeOffers = promotions.filter { it.matches(product) }
            .map { it.offer() }
        val quote = sa.zalmetra.shared.OfferPricing.best(
            activeOffers, product.salePriceMinor, finalChoices.sumOf { it.price }, now,
        )
        val item = sa.zalmetra.pos.domain.CartItem(
            product,
            choices = finalChoices,
            promotion = quote,
        )
        // The client's price is for one unit with its choices and best offer, and it must match
        // the server's calculation exactly.
        if (line.getLong("price") != item.calculation.total.minor) {
            throw IllegalArgumentException(tr("تغير السعر؛ حدّث المنيو وراجع السلة"))
        }
        // The line total passes quantity times 1000 to CartItem, so quantity 3 becomes 3000;
        // addExact throws ArithmeticException instead of wrapping on overflow.
        total = Math.addExact(
            total,
            sa.zalmetra.pos.domain.CartItem(
                product,
                quantity * 1000L,
                choices = finalChoices,
                promotion = quote,
            ).calculation.total.minor,
        )
        items.put(
            JSONObject().put("id", productId).put("name", product.nameAr)
                .put("nameEn", product.nameEn ?: "").put("price", item.calculation.total.minor)
                .put("quantity", quantity).put("choices", JSONArray(chosenIds))
                .put("choiceNotes", sa.zalmetra.shared.ProductOptions.summary(finalChoices, false)),
        )
    }
    val orderMode = store.deviceMode(device)
    val requestedServiceId = body.optString("type", "TAKEAWAY")
    val selectedService = sa.zalmetra.shared.ServiceTypes.read(serviceTypesJson())
        .firstOrNull { it.id == requestedServiceId }
    // The requested type must exist in the configured list, and INTERNAL devices also need it
    // enabled; other modes later overwrite it with TAKEAWAY anyway.
    require(
        selectedService != null && (orderMode != "INTERNAL" || selectedService.enabled),
    ) { tr("نوع الطلب غير متاح؛ حدّث الاختيار من الكاشير") }
    val order = JSONObject().put("id", orderId).put("items", items)
        .put("total", total).put("table", body.optString("table").take(80))
        .put("notes", notes.take(500)).put("type", requestedServiceId)
        .put("created", System.currentTimeMillis())
    // selectedService is non-null here because the require above throws otherwise.
    order.put("serviceLabel", if (orderMode == "INTERNAL") selectedService.customName else "")
    // جهاز المنيو الخارجي لا يستلم تحصيلًا إطلاقًا، ولا تُقبل مؤشرات زائفة منه.
    val claim = body.optJSONObject("paymentClaim") ?: JSONObject()
    val claimed = claim.optBoolean("collected", false)
    // Only INTERNAL devices may claim collection, and any other claim fails before its method or
    // amount is read.
    require(!claimed || orderMode == "INTERNAL") { "التحصيل متاح لجهاز الموظف المعتمد فقط" }
    val claimSummary = JSONObject().put("collected", claimed)
    if (claimed) {
        require(claim.optString("method") in setOf("CASH", "CARD", "TRANSFER")) { "طريقة التحصيل غير صالحة" }
        // The claimed amount must equal the whole repriced total and be positive, so partial or
        // zero collections are refused.
        require(claim.getLong("amount") == total && total > 0) { "مبلغ التحصيل يجب أن يساوي كامل الطلب" }
        claimSummary.put("method", claim.getString("method")).put("amount", total)
            .put("reference", claim.optString("reference").trim().take(80))
    }
    order.put("cashierSelectType", orderMode != "INTERNAL")
    if (orderMode != "INTERNAL") {
        // الطاولة/الغرفة ونوع الطلب تُحدَّد في شاشة استلام الكاشير.
        order.put("table", "").put("type", "TAKEAWAY")
    } else if (requestedServiceId == "DINE_IN") {
        // الوضع الداخلي يحتفظ بالإدخال الخفيف، بشرط أن يكون من قوائم الكاشير.
        val submitted = order.optString("table")
        // The table was already cut to 80 characters, and a blank value skips the diningLocations
        // check.
        require(submitted.isBlank() || order.getString("table") in diningLocations()) {
            "حدّث قائمة الطاولات والغرف من الكاشير"
        }
    }
    order.put("source", orderMode).put("device", device)
    val deviceName = store.devices().firstOrNull { it.optString("id") == device }
        ?.optString("name") ?: ""
    order.put("deviceName", deviceName).put("paymentClaim", claimSummary)
    // The newest OPEN shift wins, with ties broken by id; with no open shift the order is tagged
    // BEFORE_SHIFT and an empty number.
    val shiftId = db.openHelper.readableDatabase.query(
        "SELECT id,number FROM cash_shifts WHERE status='OPEN' ORDER BY openedAtUtc DESC,id LIMIT 1",
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else "BEFORE_SHIFT" to ""
    }
    // The snapshot is taken before receive so that the chime plays only when the recount of NEW
    // orders actually grew.
    val beforeIncoming = pendingCount.value
    return store.receive(orderId, device, order, shiftId.first, shiftId.second)
        .also {
            pendingCount.value = store.orders().count { it.optString("status") == "NEW" }
            if (pendingCount.value > beforeIncoming) OrderChime.play(context)
        }
}
