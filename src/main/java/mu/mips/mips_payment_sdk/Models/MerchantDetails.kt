package mu.mips.mips_payment_sdk.Models

/** The merchant's identity, by which the payment server tells merchants apart. */
class MerchantDetails(val merchantId: String) {}
