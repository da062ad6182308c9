package mu.mips.mips_payment_sdk.Models

/** The payment server's endpoints. */
class MipsNetworkUrls(val paymentUrl: String, val statusUrl: String) {
    companion object {
        /** The server's base address is the system property "mips.server"; by default, stubs/'s stand-in. */
        fun getDefaultUrls(): MipsNetworkUrls {
            val base = System.getProperty("mips.server", "http://localhost:8642")
            return MipsNetworkUrls("$base/payment-url", "$base/payment-status")
        }
    }
}
