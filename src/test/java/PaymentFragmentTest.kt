/*
 * Tests the payment fragment under Robolectric against stubs/PaymentServer.java, which the
 * companion starts once as a child process and whose address it stores in the mips.server property
 * that MipsNetworkUrls.getDefaultUrls reads. Each test adds the fragment to a fresh activity, then
 * drives its WebView. waitFor runs queued main-looper work and polls for a result. pay submits the
 * page's form, and alert delivers a JavaScript alert, since page script does not run here.
 */
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import java.lang.reflect.Proxy
import java.net.URL
import mu.mips.mips_payment_sdk.Models.*
import mu.mips.mips_payment_sdk.Screens.MIPS_Payment_Fragent
import mu.mips.mips_payment_sdk.View.PaymentWaitingView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentFragmentTest {
    companion object {
        init {
            // Port 0 makes the server bind a free port; the credentials given here are the only
            // ones it accepts.
            val server = ProcessBuilder("java", "stubs/PaymentServer.java", "merchant", "secret", "0").start()
            Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
            System.setProperty("mips.server", server.inputStream.bufferedReader().readLine().substringAfter("on "))
        }
    }

    /**
     * Volatile so that writes from the callbacks are seen by waitFor's polling.
     */
    @Volatile private var paid: PaymentMode? = null
    @Volatile private var failure: String? = null
    private val host = Robolectric.buildActivity(FragmentActivity::class.java)

    private fun show(orderID: String, password: String = "secret"): WebView {
        // A password other than "secret" makes the server answer 401.
        val fragment = MIPS_Payment_Fragent.getInstance(MerchantDetails("shop-1"), MerchantCredentials("merchant", password),
            Amount(Currency.EURO, 12.5), orderID, { paid = it }, { failure = it })
        // commitNow builds the fragment's view before webView reads it.
        host.setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return webView()
    }

    /**
     * Expects exactly one fragment, whose root holds the WebView as its first child.
     */
    private fun webView() = (host.get().supportFragmentManager.fragments.single().view as RelativeLayout).getChildAt(0) as WebView

    /**
     * Up to 200 tries, 25 ms apart, or about five seconds, before failing.
     */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun pageOf(webView: WebView) = waitFor { shadowOf(webView).lastLoadedUrl }

    private fun pay(url: String, mode: String) = URL(url).openConnection().run {
        doOutput = true
        getOutputStream().use { it.write("mode=$mode".toByteArray()) }
        getInputStream().reader().readText()
    }

    /**
     * The JsResult is null; the client must return true to show it handled the alert.
     */
    private fun alert(webView: WebView, message: String) =
        assertTrue(shadowOf(webView).webChromeClient.onJsAlert(webView, webView.url, message, null))

    @Test
    fun opensThePaymentPageOfTheOrder() {
        assertTrue(URL(pageOf(show("order-1"))).readText().contains("Pay 12.5 EUR<"))
        // After recreation, the new fragment must load the page again.
        host.recreate()
        pageOf(webView())
    }

    @Test
    fun confirmsAPaymentOnTheSuccessAlertAlone() {
        val webView = show("order-2")
        assertTrue(pay(pageOf(webView), "bank_transfer").contains("alert('success')"))
        // Any other alert text must not start confirmation, so no waiting view is added.
        alert(webView, "payment failed")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, (webView.parent as RelativeLayout).childCount)
        // Capitalised "Success" counts as well as "success".
        alert(webView, "Success")
        assertEquals(PaymentMode.BANK_TRANSFER, waitFor { paid })
        assertTrue((webView.parent as RelativeLayout).getChildAt(1) is PaymentWaitingView)
    }

    @Test
    fun reportsARefusedPageRequest() {
        show("order-3", "wrong")
        assertEquals("unable to generate payment info", waitFor { failure })
    }

    @Test
    fun reportsAnOrderThatWasNeverPaid() {
        val webView = show("order-4")
        alert(webView, "success")
        assertEquals("unable to check payment status", waitFor { failure })
    }

    @Test
    fun followsLinksInTheSameWebView() {
        val webView = show("order-5")
        val link = pageOf(webView) + "?next"
        // Every method of this proxy returns the link, so it serves as getUrl.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(link) }
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request as WebResourceRequest))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
    }
}
