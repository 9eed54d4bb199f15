/*
 * An IllegalArgumentException subtype signalling that a requested period's details are too large.
 */
package sa.zalmetra.pos.followup

class FollowupPeriodTooLarge : IllegalArgumentException("تفاصيل الفترة كبيرة؛ اطلب فترة أقصر من المتابعة")
