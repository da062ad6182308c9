/*
 * A currency paired with a price held as a Double.
 */
package mu.mips.mips_payment_sdk.Models

class Amount(val currency: Currency, val price: Double) {}
