package com.valnetix.app.ui.theme

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.valdano.intent.sdk.api.startCheckoutPage

class PaymentGatewayActivity : ComponentActivity() {

    private lateinit var phonePeLauncher: ActivityResultLauncher<Intent>

    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered in onCreate, before the activity starts. The checkout result passes straight
        // back to the caller.
        phonePeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            setResult(result.resultCode, result.data)
            finish()
        }

        // Missing extras become empty strings instead of stopping the activity.
        val sdkToken = intent.getStringExtra("sdkToken") ?: ""
        val orderId = intent.getStringExtra("orderId") ?: ""

        // Checkout starts after 300 ms. Any exception finishes the activity without setting a
        // result.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                startCheckoutPage(this, sdkToken, orderId, phonePeLauncher)
            } catch (e: Exception) {
                finish()
            }
        }, 300)
    }
}
