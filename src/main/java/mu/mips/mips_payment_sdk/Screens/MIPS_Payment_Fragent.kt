/*
 * Shows a payment page in a WebView and reports the result through two callbacks supplied by the
 * caller. getInstance must fill the merchant, amount, order and callback fields first, because
 * onCreateView calls startPayment, which reads them on a worker thread and loads the returned URL
 * on the main thread. A "success" JavaScript alert from the page puts a waiting overlay over it,
 * and a second worker then asks the server for the status. The result goes to the success
 * callback, after which later successes are ignored, or to the failure handler with a reason.
 */
package mu.mips.mips_payment_sdk.Screens

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Models.PaymentMode
import mu.mips.mips_payment_sdk.Networking.NetworkAdaptor
import mu.mips.mips_payment_sdk.View.PaymentWaitingView

class MIPS_Payment_Fragent : Fragment() {

    private lateinit var webView: WebView
    private lateinit var merchantDetails: MerchantDetails
    private lateinit var credentials: MerchantCredentials
    private lateinit var amount: Amount
    private lateinit var orderID: String
    private val networkUrl: MipsNetworkUrls = MipsNetworkUrls.getDefaultUrls()
    private var paymentWaitingView: PaymentWaitingView? = null
    /**
     * Both this and failureHandler are invoked on executor worker threads, not on the main thread.
     */
    private lateinit var callback: ((mode: PaymentMode) -> Unit)
    private lateinit var failureHandler: (String) -> Unit
    private lateinit var rootLayout: RelativeLayout
    /**
     * Set only after the success callback returns and never cleared, so any later status results
     * are dropped.
     */
    private var isSuccessNotified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(requireContext())
        webView.settings.apply {
            javaScriptEnabled = true
            setSupportMultipleWindows(false)
        }
        webView.webChromeClient = object : WebChromeClient() {
            // A "success" alert from the payment page triggers the server-side status check
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Returning true here and below tells the WebView the alert is handled, so it
                // shows no dialog of its own.
                if (message == null) return true
                // The match ignores case, so "SUCCESS" also starts the check, and any other
                // message does nothing.
                if (message.lowercase() == "success") {
                    showWaitingScreen()
                    checkPaymentFromServer()
                }
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Every link the page follows loads in this same WebView, and returning true
                // cancels the default navigation.
                view?.loadUrl(request?.url.toString())
                return true
            }

        }

        rootLayout = RelativeLayout(requireContext())
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        webView.layoutParams = layoutParams
        rootLayout.addView(webView)
        startPayment()
        return rootLayout
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Synchronized so that two status checks finishing together cannot both pass the flag test.
     */
    @Synchronized
    private fun showSuccessPayment(mode: PaymentMode) {
        if (isSuccessNotified) return
        callback(mode)
        isSuccessNotified = true
    }

    private fun showCancelPayment(reason: String) {
        failureHandler(reason)
    }


    private fun checkPaymentFromServer() {
        // Shutting down the old pool stops it taking new work but lets a check already running
        // finish, so two checks can overlap. The flag in showSuccessPayment keeps the callback to
        // a single call.
        statusCheckExecutor.shutdown()
        statusCheckExecutor = Executors.newFixedThreadPool(1)
        statusCheckExecutor.submit {
            val result = NetworkAdaptor.checkPaymentStatus(networkUrl, merchantDetails, credentials, orderID)
            if (!result.first) {
                showCancelPayment("unable to check payment status")
            } else {
                // Relies on the status being non-null whenever the first value is true. A null
                // here throws on the worker thread.
                showSuccessPayment(result.second!!)
            }
            // Shutting down from inside the task lets the pool's thread end once this task
            // returns.
            statusCheckExecutor.shutdown()
        }
    }

    private fun showWaitingScreen() {
        mainHandler.post {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            // Added after the WebView, so the RelativeLayout draws it over the page.
            paymentWaitingView = PaymentWaitingView(requireContext())
            rootLayout.addView(paymentWaitingView, params)
        }
    }


    /**
     * Set at construction, before onCreateView runs, so startPayment can always shut it down and
     * replace it.
     */
    private var urlFetchExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    private var statusCheckExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun startPayment() {
        urlFetchExecutor.shutdown()
        urlFetchExecutor = Executors.newFixedThreadPool(1)
        urlFetchExecutor.submit {
            val url = NetworkAdaptor.getPaymentUrl(networkUrl, merchantDetails, credentials, amount, orderID)
            if (url != null) {
                mainHandler.post {
                    // Posted to the main looper because the WebView is only touched on the main
                    // thread.
                    webView.loadUrl(url.toString())
                }
            } else {
                showCancelPayment("unable to generate payment info")
            }
            urlFetchExecutor.shutdown()
        }

    }

    companion object {
        /**
         * Sets every lateinit field that startPayment reads, which onCreateView depends on.
         */
        fun getInstance(merchantDetails: MerchantDetails, credentials: MerchantCredentials, amount: Amount, orderID: String, successCallback: (mode: PaymentMode) -> Unit, failureHandler: (String) -> Unit): MIPS_Payment_Fragent {
            val mips_payment_frag = MIPS_Payment_Fragent()
            // Kept across rotation, as its callbacks can't go into a Bundle.
            mips_payment_frag.retainInstance = true
            mips_payment_frag.amount = amount
            mips_payment_frag.orderID = orderID
            mips_payment_frag.credentials = credentials
            mips_payment_frag.merchantDetails = merchantDetails
            mips_payment_frag.callback = successCallback
            mips_payment_frag.failureHandler = failureHandler
            return mips_payment_frag
        }
    }
}
