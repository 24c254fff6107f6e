/*
 * Launched with a key id, a subscription id and an email, this activity opens Razorpay checkout
 * and returns the outcome to its caller. On success it returns RESULT_OK carrying the subscription
 * id; otherwise it returns RESULT_CANCELED with an error message. Razorpay reports back through
 * onPaymentSuccess or onPaymentError on this activity.
 */
package com.galvono.shotset.billing

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import org.json.JSONObject

/**
 * Opens Razorpay's hosted Standard Checkout for one server-created subscription.
 */
class RazorpaySubscriptionActivity : ComponentActivity(), PaymentResultWithDataListener {

    /**
     * Kept in a field so onPaymentSuccess can echo it back in the result intent.
     */
    private var subscriptionId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val keyId = intent.getStringExtra(EXTRA_KEY_ID).orEmpty()
        subscriptionId = intent.getStringExtra(EXTRA_SUBSCRIPTION_ID).orEmpty()
        val email = intent.getStringExtra(EXTRA_EMAIL).orEmpty()
        // Checkout cannot open without both ids, so the activity ends at once.
        if (keyId.isBlank() || subscriptionId.isBlank()) {
            finishCancelled("The server did not return a subscription id.")
            return
        }
        try {
            Checkout().apply {
                setKeyID(keyId)
                open(
                    this@RazorpaySubscriptionActivity,
                    JSONObject().apply {
                        put("name", "ShotSet")
                        put("description", "ShotSet Pro")
                        put("subscription_id", subscriptionId)
                        put("recurring", true)
                        put("prefill", JSONObject().put("email", email))
                        put("theme", JSONObject().put("color", "#0B1B4A"))
                    },
                )
            }
        } catch (exception: Exception) {
            // A failure to open checkout is reported as a cancellation rather than thrown.
            finishCancelled(exception.message ?: "Razorpay Checkout could not open.")
        }
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?) {
        setResult(
            RESULT_OK,
            Intent().putExtra(EXTRA_SUBSCRIPTION_ID, subscriptionId),
        )
        finish()
    }

    override fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?) {
        // A null response falls back to a message that includes the numeric error code.
        finishCancelled(response ?: "Razorpay checkout was not completed ($code).")
    }

    private fun finishCancelled(message: String) {
        // All failure paths shown here use this, so each one carries an EXTRA_ERROR message.
        setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, message))
        finish()
    }

    companion object {
        const val EXTRA_KEY_ID = "key_id"
        const val EXTRA_SUBSCRIPTION_ID = "subscription_id"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_ERROR = "error"
    }
}
