/*
 * Gives sales invoices a display service name, preferring the stored label over the defaults from
 * ServiceTypes.
 */
@file:JvmName("ServiceTypeSchemaKt")

package sa.zalmetra.pos.data

import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr
import sa.zalmetra.shared.trInLanguage

/**
 * A blank label falls back to the orderType default: bilingual joins both defaults with ' / ', a
 * non-null english goes to trInLanguage, and null uses tr.
 */
fun SalesInvoiceEntity.serviceName(english: Boolean? = null, bilingual: Boolean = false): String =
    serviceLabel.ifBlank {
        if (bilingual) "${ServiceTypes.defaultName(orderType)} / ${ServiceTypes.defaultEnglish(orderType)}"
        else english?.let { trInLanguage(it, ServiceTypes.defaultName(orderType)) }
            ?: tr(ServiceTypes.defaultName(orderType))
    }
