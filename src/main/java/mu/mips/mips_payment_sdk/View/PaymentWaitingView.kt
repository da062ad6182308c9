package mu.mips.mips_payment_sdk.View

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar

/** Covers the payment page while the server confirms the payment. */
class PaymentWaitingView(context: Context) : LinearLayout(context) {
    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(ProgressBar(context))
    }
}
