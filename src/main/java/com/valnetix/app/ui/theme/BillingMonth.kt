/*
 * Shows the signed-in user's bills in a list and starts a checkout for a bill when its card button
 * is tapped. A LaunchedEffect keyed on refreshTrigger loads the bills. Tapping a card's button
 * calls initiatePhonePePayment, which stores the bill's order id in activeOrderId and opens the
 * checkout through the activity-result launcher. When that activity returns, the launcher runs
 * verifyPaymentStatus with the stored id. verifyPaymentStatus controls the isVerifying overlay,
 * and its completion callback increments refreshTrigger, which reloads the list.
 */
package com.valnetix.app.ui.theme

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.valdano.intent.sdk.api.startCheckoutPage
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillingMonthScreen(navController: NavController) {
    val context    = LocalContext.current
    val userCache  = UserCacheManager.getInstance(context)
    val chatApi    = ApiClient.getClientForChat().create(ChatApiService::class.java)
    val scope      = rememberCoroutineScope()

    val userId    = userCache.getUserId()
    // When no table source is cached, the user type falls back to "user". A missing token is sent
    // as an empty string instead of null.
    val userType  = userCache.getTableSource() ?: "user"
    val authToken = userCache.getToken() ?: ""

    var billsList      by remember { mutableStateOf<List<BillRecord>>(emptyList()) }
    var isLoading      by remember { mutableStateOf(true) }
    var isVerifying    by remember { mutableStateOf(false) }
    // Only changes to this counter matter, because it is the LaunchedEffect key. For example,
    // going from 0 to 1 re-runs the bill fetch once.
    var refreshTrigger by remember { mutableStateOf(0) }
    // This is the order id of the bill most recently sent to checkout. It is shared between
    // initiatePhonePePayment, which writes it, and the launcher callback, which reads it after the
    // checkout activity returns.
    var activeOrderId  by remember { mutableStateOf("") }

    // The callback ignores the returned result and code. Whether the payment went through is
    // decided only by verifyPaymentStatus.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        scope.launch {
            // The first lambda lets verifyPaymentStatus show and hide the overlay. The trailing
            // lambda bumps refreshTrigger so the list reloads.
            verifyPaymentStatus(
                chatApi, userId, userType, authToken,
                userCache, context, { isVerifying = it }, activeOrderId
            ) { refreshTrigger++ }
        }
    }

    // Starts the PhonePe checkout for a bill that carries an SDK token and order id
    fun initiatePhonePePayment(bill: BillRecord) {
        val sdkToken = bill.sdkToken
        val orderId = bill.orderId
        // This is set before the checkout starts so the launcher callback sees the right order. A
        // null id is stored as "".
        activeOrderId = orderId ?: ""
        if (!sdkToken.isNullOrEmpty() && !orderId.isNullOrEmpty()) {
            try {
                // If the context is not an Activity, the cast throws. The catch below logs that
                // error, as it does SDK errors.
                startCheckoutPage(context as Activity, sdkToken, orderId, launcher)
            } catch (e: Exception) {
                Log.e("PhonePeV2", "SDK Error: ${e.localizedMessage}")
            }
            // The function returns even when the launch threw, so the toast appears only when the
            // token or the order id is null or empty.
            return
        }
        Toast.makeText(context, "Session invalid. Please refresh.", Toast.LENGTH_SHORT).show()
    }

    LaunchedEffect(refreshTrigger) {
        // If the request fails, or the body does not report success, billsList keeps its previous
        // contents. The finally block always clears isLoading.
        isLoading = true
        try {
            val response = chatApi.getMyBills(userId, userType, authToken)
            if (response.isSuccessful && response.body()?.success == true) {
                billsList = response.body()?.bills ?: emptyList()
            }
        } catch (e: Exception) { Log.e("BillingMonth", "Fetch Error: ${e.message}") } finally { isLoading = false }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Billing & Invoices", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Back") }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFFF8F9FA))) {
            // The spinner shows only while the list is empty. During a refresh after a payment,
            // the old bills stay on screen until the new response replaces them.
            if (isLoading && billsList.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (billsList.isEmpty()) {
                Text("No transactions found", modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(billsList) { bill ->
                        BillItem(bill) {
                            initiatePhonePePayment(bill)
                        }
                    }
                }
            }

            // This overlay comes after the list inside the Box, so it draws on top and dims the
            // screen with 50% black while verification runs.
            if (isVerifying) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    Card {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(16.dp))
                            Text("Synchronizing with Bank...")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun BillItem(bill: BillRecord, onAction: () -> Unit) {
    // The status check ignores case, so "Success" and "APPROVED" both count as paid. Any other
    // value, such as "pending", counts as unpaid.
    val isPaid = bill.status.lowercase() == "success" || bill.status.lowercase() == "approved"
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Invoice: ${bill.invoice_no}", fontWeight = FontWeight.Bold)
                Text("Date: ${bill.created_at}", color = Color.Gray, fontSize = 12.sp)
                // The amount is green for paid bills and red for all others.
                Text("₹${bill.amount}",
                    color = if(isPaid) Color(0xFF2E7D32) else Color.Red,
                    fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
            // The same onAction runs for paid and unpaid bills. Only the icon and its tint depend
            // on isPaid.
            IconButton(onClick = onAction) {
                Icon(if(isPaid) Icons.Default.Receipt else Icons.Default.Payments,
                    null, tint = if(isPaid) Color(0xFF673AB7) else Color.Red)
            }
        }
    }
}
