/*
 * Returns a copy with the settings, order type and customer name; the triple holds tax rate,
 * currency and language.
 */
package sa.zalmetra.pos.ui

private fun PosUiState.coreState(settings: Triple<String, String, Long>, orderType: String?, customerName: String) = copy(
    taxRate = settings.first,
    currencyCode = settings.second,
    languageCode = settings.third,
    orderType = orderType,
    customerName = customerName
)
