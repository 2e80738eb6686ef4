/*
 * Starts an external checkout from the token and order id passed in the intent, then passes its
 * result back unchanged as this activity's own result and closes. The launcher registered in
 * onCreate receives the checkout result, and the checkoutStarted flag saved in the instance state
 * stops a recreated activity from starting a second checkout.
 */
package com.valnetix.app.ui.theme

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.valdano.intent.sdk.api.startCheckoutPage

class PaymentGatewayActivity : ComponentActivity() {

    /**
     * Receives the checkout screen's result; it must be registered in onCreate before the activity
     * starts.
     */
    private lateinit var phonePeLauncher: ActivityResultLauncher<Intent>
    private var checkoutStarted = false

    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The result code and data, including a cancel, become this activity's result before it
        // finishes.
        phonePeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            setResult(result.resultCode, result.data)
            finish()
        }

        // Missing extras become empty strings and are still passed to the checkout call.
        val sdkToken = intent.getStringExtra("sdkToken") ?: ""
        val orderId = intent.getStringExtra("orderId") ?: ""

        // Checkout starts after 300 ms, once: a recreated activity waits for the checkout it
        // already started. Any exception is logged and finishes the activity without setting a
        // result.
        checkoutStarted = savedInstanceState?.getBoolean("checkoutStarted") == true
        if (!checkoutStarted) Handler(Looper.getMainLooper()).postDelayed({
            try {
                startCheckoutPage(this, sdkToken, orderId, phonePeLauncher)
                checkoutStarted = true
            } catch (e: Exception) {
                Log.e("PaymentGateway", "Checkout failed to start", e)
                finish()
            }
        }, 300)
    }

    /**
     * The flag is saved so a recreated activity waits for the pending result instead of starting
     * checkout again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("checkoutStarted", checkoutStarted)
    }
}
