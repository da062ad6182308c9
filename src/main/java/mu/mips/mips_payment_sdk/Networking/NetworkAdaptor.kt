package mu.mips.mips_payment_sdk.Networking

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

import org.json.JSONObject

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Models.PaymentMode

/** The payment server's client; its calls block. */
object NetworkAdaptor {

    /** The payment page's URL, or null when the server refuses or cannot be reached. */
    fun getPaymentUrl(networkUrl: MipsNetworkUrls, merchantDetails: MerchantDetails, credentials: MerchantCredentials, amount: Amount, orderID: String): URL? = runCatching {
        val order = order(merchantDetails, orderID).put("currency", amount.currency.rawValue).put("amount", amount.price)
        URL(post(networkUrl.paymentUrl, credentials, order).getString("payment_url"))
    }.getOrNull()

    /** Pair(true, mode) when the server confirms the order paid, Pair(false, null) otherwise. */
    fun checkPaymentStatus(networkUrl: MipsNetworkUrls, merchantDetails: MerchantDetails, credentials: MerchantCredentials, orderID: String): Pair<Boolean, PaymentMode?> {
        val response = runCatching { post(networkUrl.statusUrl, credentials, order(merchantDetails, orderID)) }.getOrNull()
        val mode = if (response?.optString("status") == "paid") PaymentMode.values().find { it.rawValue == response.optString("mode") } else null
        return Pair(mode != null, mode)
    }

    private fun order(merchantDetails: MerchantDetails, orderID: String) =
        JSONObject().put("merchant_id", merchantDetails.merchantId).put("order_id", orderID)

    /** Throws on a refusal (an HTTP error status) or a failure. */
    private fun post(url: String, credentials: MerchantCredentials, body: JSONObject): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        val token = Base64.getEncoder().encodeToString("${credentials.username}:${credentials.password}".toByteArray())
        connection.setRequestProperty("Authorization", "Basic $token")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
