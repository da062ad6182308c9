package mu.mips.mips_payment_sdk.Models

/**
 * The mode an order was paid by; each rawValue is the name the payment server sends.
 */
enum class PaymentMode(val rawValue: String) {
    CARD("card"),
    BANK_TRANSFER("bank_transfer"),
    MOBILE_WALLET("mobile_wallet")
}
