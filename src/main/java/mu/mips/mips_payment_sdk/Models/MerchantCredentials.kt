package mu.mips.mips_payment_sdk.Models

/** The merchant's API username and password, sent as HTTP Basic authorization. */
class MerchantCredentials(val username: String, val password: String) {}
