// Stand-in for the PhonePe checkout SDK (com.valdano.intent.sdk.api), a billing service that is not
// rebuilt here. startCheckoutPage opens a plain checkout screen of its own that always ends unpaid:
// its result is RESULT_CANCELED, whatever the user does.
@file:JvmName("CheckoutPage")
package com.valdano.intent.sdk.api

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher

fun startCheckoutPage(activity: Activity, token: String, orderId: String, launcher: ActivityResultLauncher<Intent>) {
    launcher.launch(Intent(activity, CheckoutActivity::class.java)
        .putExtra("token", token).putExtra("orderId", orderId))
}

/** The stand-in's checkout screen: no payment can be made here, so it always ends canceled. */
class CheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(this@CheckoutActivity).apply {
                text = "Checkout stand-in: no payment is taken here.\nOrder ${intent.getStringExtra("orderId").orEmpty()}"
                gravity = Gravity.CENTER
            })
            addView(Button(this@CheckoutActivity).apply {
                text = "Cancel"
                setOnClickListener { finish() }
            })
        })
    }
}
