/*
 * Defines two values, SALE and CART, in that declaration order.
 */
package sa.zalmetra.pos.ui

internal enum class MobileTab { SALE, CART }
