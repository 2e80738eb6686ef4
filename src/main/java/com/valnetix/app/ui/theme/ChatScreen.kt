/*
 * A one-to-one chat screen. One effect loads the whole conversation and then, every three seconds,
 * asks only for messages after the highest id held. Sending goes through SendAction to
 * performSendAction, which appends the stored message or, when the server demands payment, opens a
 * dialog; the checkout's result then leads to runPaymentVerification. Call signals arrive as local
 * broadcasts and also from a two-second poll that rebroadcasts them the same way, and the receiver
 * is registered with the incoming-call states that ChatHeader shows. All this state lives in
 * remembered MutableState objects created in ChatScreen and passed by reference, so a write in any
 * helper reaches every reader.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valnetix.app.ServerAddress
import com.valnetix.app.fcm.MyFirebaseMessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Called after the checkout activity returns, whatever its result.
 */
private suspend fun runPaymentVerification(
    myId: Int, senderType: String, token: String,
    cache: UserCacheManager, context: Context,
    isVerifyingPayment: MutableState<Boolean>, showPaymentDialog: MutableState<Boolean>,
    phonePeOrderId: MutableState<String>
) {
    // The dialog closes first, so it does not stay up while the check runs. When
    // verifyPaymentStatus returns true, the stored order id is emptied; the next send then carries
    // no order id, since performSendAction turns "" into null.
    showPaymentDialog.value = false
    // The same poll as the bills screen's (VerifyPaymentStatus.kt); a paid order is forgotten here.
    if (verifyPaymentStatus(getChatService(), myId, senderType, token, cache, context,
            { isVerifyingPayment.value = it }, phonePeOrderId.value) {}) phonePeOrderId.value = ""
}

/**
 * Holds the chat screen's shared state and draws the incoming-call overlay stacked above the
 * header bar.
 */
private class ChatHeader(
    private val showIncomingCallOverlay: MutableState<Boolean>,
    private val incomingCallData: MutableState<Bundle?>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val otherId: Int,
    private val otherType: String,
    private val context: Context,
    private val cache: UserCacheManager,
    private val myId: Int,
    private val otherName: String,
    private val otherPhoto: String?,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val isBlockedByMe: MutableState<Boolean>,
    private val pendingCallType: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>,
    private val senderType: String,
    private val navController: NavController,
) {
    /**
     * A new ChatHeader is built on each recomposition of the top bar. It holds only references, so
     * reads of its states still go to ChatScreen's objects.
     */
    @Composable
    fun Content() {
        // Column order puts the overlay above the bar, so the bar moves down as the overlay
        // expands.
        Column {
            AnimatedVisibility(
                visible = showIncomingCallOverlay.value,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // Even when the overlay is visible, nothing is drawn while incomingCallData is
                // null. The overlay receives the visibility flag itself, so it can hide itself.
                incomingCallData.value?.let {
                    // The overlay object is rebuilt each time this block recomposes. Since it
                    // holds only references, it always reads the screen's current states.
                    with(IncomingCallOverlayContent(incomingCallData, coroutineScope, token, otherId, otherType, context, showIncomingCallOverlay)) { invoke() }
                }
            }

            // Header
            TopAppBar(
                title = @Composable {
                    // The MutableState objects are passed by reference, so any write made in the
                    // title reaches every reader of the same state.
                    ChatTopBarContent(
                        context,
                        coroutineScope,
                        cache,
                        myId,
                        token,
                        otherId,
                        otherType,
                        otherName,
                        otherPhoto,
                        permissionLauncher,
                        isBlockedByMe,
                        pendingCallType,
                        showMenu,
                        senderType
                    )()
                },
                navigationIcon = { ChatBackButton(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White
                ),
                modifier = Modifier.shadow(4.dp)
            )
        }
    }
}

/**
 * Reads the same two flags that disable the send button, so the spinner shows exactly while the
 * button is disabled.
 */
private class SendButtonIcon(
    private val isSending: MutableState<Boolean>,
    private val isVerifyingPayment: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // The spinner replaces the send icon while either a send or a payment check is in
        // progress.
        if (isSending.value || isVerifyingPayment.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // A null contentDescription leaves the icon without a spoken label.
            Icon(Icons.Default.Send, null)
        }
    }
}

/**
 * A suspend function value: each call forwards the captured state to performSendAction. The scope
 * argument is ignored.
 */
private class SendAction(
    private val myId: Int,
    private val senderType: String,
    private val otherId: Int,
    private val otherType: String,
    private val token: String,
    private val messages: SnapshotStateList<ChatMessage>,
    private val context: Context,
    private val isSending: MutableState<Boolean>,
    private val isBlockedByMe: MutableState<Boolean>,
    private val isMeBlockedByOther: MutableState<Boolean>,
    private val pendingMediaUri: MutableState<Uri?>,
    private val pendingMediaType: MutableState<String?>,
    private val inputText: MutableState<String>,
    private val lastMessageId: MutableState<Int>,
    private val requiredAmount: MutableState<Double>,
    private val sdkToken: MutableState<String>,
    private val phonePeOrderId: MutableState<String>,
    private val showPaymentDialog: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends for the whole send, in the coroutine that calls it.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Arguments are positional, and several share a type (String, MutableState<Boolean>). A
        // swapped pair would still compile, so keep this order matching the callee.
        performSendAction(
            myId,
            senderType,
            otherId,
            otherType,
            token,
            messages,
            context,
            isSending,
            isBlockedByMe,
            isMeBlockedByOther,
            pendingMediaUri,
            pendingMediaType,
            inputText,
            lastMessageId,
            requiredAmount,
            sdkToken,
            phonePeOrderId,
            showPaymentDialog
        )
    }
}

private class OpenFullscreenMedia(
    private val fullscreenMediaUrl: MutableState<String?>,
    private val fullscreenMediaType: MutableState<String?>,
) : (String, String) -> Unit {
    /**
     * Both values are written on every call, so a URL is never left with a stale type.
     */
    override operator fun invoke(url: String, type: String) {
        // Both writes run in the click handler before the next recomposition, so the viewer reads
        // the URL and its type together. A non-null URL is what opens the viewer.
        fullscreenMediaUrl.value = url
        fullscreenMediaType.value = type
    }
}

// ─── API Service ─────────────────────────────────────────────────────────────
private val chatService = lazy { ApiClient.getClientForChat().create(ChatApiService::class.java) }

/** The chat backend, built on first use and shared by the chat screen and the call overlay. */
fun getChatService(): ChatApiService = chatService.value

/** A message's media path as a full address on the server. */
private fun mediaUrl(path: String): String =
    if (path.startsWith("http")) path else ServerAddress.of("https://api.example/$path")

/**
 * Fetches the call signals queued for me and broadcasts each one as a pushed signal is broadcast:
 * MyFirebaseMessagingService.ACTION_RTC_SIGNAL with the push's keys as string extras (the server
 * hands each signal out once, as a ChatMessage whose message is the push's data as JSON).
 */
suspend fun pollCallSignals(context: Context, myId: Int, myType: String, token: String) {
    // A failed call yields null and this round simply ends; the next round of the polling loop
    // tries again.
    val signals = safeApiCall("CallSignals") { getChatService().getCallSignals(myId, myType, token) }?.messages ?: return
    for (signal in signals) {
        // Each signal's message text is parsed as a JSON object.
        val data = JSONObject(signal.message)
        val intent = Intent(MyFirebaseMessagingService.ACTION_RTC_SIGNAL)
        // getString renders numbers and booleans as text, so every extra is a String, e.g. a value
        // of 5 arrives as "5".
        data.keys().forEach { intent.putExtra(it, data.getString(it)) }
        // Reaches every receiver registered for this action in the process, including the one
        // ChatScreen registers while it is composed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}

/** Opens the call screen for an outgoing call; the screen sends the offer at once. */
internal fun startCall(
    context: Context, coroutineScope: CoroutineScope, cache: UserCacheManager, myId: Int, token: String?,
    otherId: Int, otherType: String?, otherName: String, otherPhoto: String?, isVideo: Boolean
) {
    // The other party's details go under the sender_* keys, is_video carries the isVideo flag, and
    // is_incoming false marks the call as outgoing.
    context.startActivity(Intent(context, IncomingCallActivity::class.java).apply {
        putExtra("sender_id", otherId.toString())
        putExtra("sender_type", otherType)
        putExtra("sender_name", otherName)
        putExtra("sender_photo", otherPhoto)
        putExtra("is_video", isVideo)
        putExtra("is_incoming", false)
    })
}

/**
 * Sends the typed text, or the pending image/video with the text as its caption. Nothing is sent
 * while I have blocked the other; whether the other has blocked me, the server's answer tells on
 * each send. On success the input and the pending media are cleared and the stored message is appended; on the server's payment demand the payment dialog opens.
 */
private suspend fun performSendAction(
    myId: Int,
    senderType: String,
    otherId: Int,
    otherType: String,
    token: String,
    messages: SnapshotStateList<ChatMessage>,
    context: Context,
    isSending: MutableState<Boolean>,
    isBlockedByMe: MutableState<Boolean>,
    isMeBlockedByOther: MutableState<Boolean>,
    pendingMediaUri: MutableState<Uri?>,
    pendingMediaType: MutableState<String?>,
    inputText: MutableState<String>,
    lastMessageId: MutableState<Int>,
    requiredAmount: MutableState<Double>,
    sdkToken: MutableState<String>,
    phonePeOrderId: MutableState<String>,
    showPaymentDialog: MutableState<Boolean>
) {
    // Trimmed first, so "  hi " is sent as "hi" and text made only of spaces counts as empty.
    val text = inputText.value.trim()
    val mediaUri = pendingMediaUri.value
    // With no text and no media, nothing happens and isSending is not touched.
    if (text.isEmpty() && mediaUri == null) return
    if (isBlockedByMe.value) { Toast.makeText(context, "Unblock this user to send messages", Toast.LENGTH_SHORT).show(); return }

    // The send button stays disabled from here until the answer arrives.
    isSending.value = true
    // An empty stored order id becomes null. After a payment demand the id is kept and sent with
    // each message until verification clears it.
    val orderId = phonePeOrderId.value.ifEmpty { null }
    // Both branches, including the file read, run inside safeApiCall, and its null result is
    // reported below as a failed send.
    val response = safeApiCall("ChatSend") {
        if (mediaUri == null) {
            getChatService().sendMessage(myId, senderType, otherId, otherType, text, token, orderId)
        } else {
            // Without a recorded type, the media is sent as "image".
            val fileType = pendingMediaType.value ?: "image"
            // The whole file is read into memory on the IO dispatcher before the upload starts.
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(mediaUri)!!.use { it.readBytes() }
            }
            // Each plain field becomes a text/plain part.
            val plain = "text/plain".toMediaTypeOrNull()
            getChatService().sendMessageMultipart(
                myId.toString().toRequestBody(plain),
                senderType.toRequestBody(plain),
                otherId.toString().toRequestBody(plain),
                otherType.toRequestBody(plain),
                text.toRequestBody(plain),
                fileType.toRequestBody(plain),
                token.toRequestBody(plain),
                MultipartBody.Part.createFormData(
                    "media_file", mediaUri.lastPathSegment ?: "media",
                    bytes.toRequestBody((context.contentResolver.getType(mediaUri) ?: "$fileType/*").toMediaTypeOrNull())
                ),
                orderId?.toRequestBody(plain)
            )
        }
    }
    // Cleared before the answer is examined, so it resets on every outcome, a null answer
    // included.
    isSending.value = false

    // The branches are tried in order: block, then payment demand, then success. A blocked answer
    // therefore takes precedence over the others.
    when {
        response == null -> Toast.makeText(context, "Failed to send message", Toast.LENGTH_SHORT).show()
        response.isBlocked -> {
            // Set only here; nothing in this function lowers it again.
            isMeBlockedByOther.value = true
            Toast.makeText(context, response.message ?: "You can't message this user", Toast.LENGTH_SHORT).show()
        }
        // The typed text and pending media are kept, so the same message can be sent again after
        // paying. A missing token or order id is stored as "".
        response.paymentRequired -> {
            requiredAmount.value = response.amount
            sdkToken.value = response.sdkToken ?: ""
            phonePeOrderId.value = response.orderId ?: ""
            showPaymentDialog.value = true
        }
        // The input and the attachment are cleared only on success.
        response.success -> {
            inputText.value = ""
            pendingMediaUri.value = null
            pendingMediaType.value = null
            // The poll may already have added this message, so it is added only if its id is new,
            // because LazyColumn rejects duplicate keys. Raising lastMessageId stops the poll from
            // fetching it again, e.g. holding 40 and sending 41 moves the cursor to 41.
            response.data?.let { sent ->
                if (messages.none { it.id == sent.id }) messages.add(sent)
                lastMessageId.value = maxOf(lastMessageId.value, sent.id)
            }
        }
        else -> Toast.makeText(context, response.message ?: "Failed to send message", Toast.LENGTH_SHORT).show()
    }
}

// Back arrow of the chat header.
@Composable
private fun ChatBackButton(navController: NavController) {
    // Pops the chat off the navigation back stack.
    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
}

// ─── Main Composable ────────────────────────────────────────────────────────
@Composable
fun ChatScreen(
    navController: NavController,
    myId: String,
    token: String,
    otherId: String,
    otherName: String,
    otherPhoto: String?,
    myType: String,
    otherType: String
) {
    val context = LocalContext.current
    val cache = UserCacheManager.getInstance(context)
    val coroutineScope = rememberCoroutineScope()
    // Non-numeric ids become 0, e.g. "abc" gives 0, and that 0 is then used in every request.
    val myIdInt = myId.toIntOrNull() ?: 0
    val otherIdInt = otherId.toIntOrNull() ?: 0

    // A snapshot list, so adds recompose the message list and change the size that the scroll
    // effect watches.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    // The highest message id held, which the poll uses as its cursor to ask only for newer
    // messages.
    val lastMessageId = remember { mutableStateOf(0) }
    val inputText = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val pendingMediaUri = remember { mutableStateOf<Uri?>(null) }
    val pendingMediaType = remember { mutableStateOf<String?>(null) }
    // A non-null URL shows the full-screen viewer, and the type decides whether it plays a video
    // or shows an image.
    val fullscreenMediaUrl = remember { mutableStateOf<String?>(null) }
    val fullscreenMediaType = remember { mutableStateOf<String?>(null) }

    val isBlockedByMe = remember { mutableStateOf(false) }
    val isMeBlockedByOther = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }

    // Paywall
    val requiredAmount = remember { mutableStateOf(0.0) }
    val sdkToken = remember { mutableStateOf("") }
    // Sent with each message while it is not empty, and cleared once verification confirms
    // payment.
    val phonePeOrderId = remember { mutableStateOf("") }
    val showPaymentDialog = remember { mutableStateOf(false) }
    // True while verification runs; it disables the send button and shows the spinner inside it.
    val isVerifyingPayment = remember { mutableStateOf(false) }

    // Calls
    val showIncomingCallOverlay = remember { mutableStateOf(false) }
    // Handed to CallSignalReceiver and to the header's overlay, which both hold this same object.
    val incomingCallData = remember { mutableStateOf<Bundle?>(null) }
    val isCallActive = remember { mutableStateOf(false) }
    val callStartTime = remember { mutableLongStateOf(0L) }
    // Passed to startCall as isVideo once the permissions are granted.
    val pendingCallType = remember { mutableStateOf(false) }

    // The call starts only when every requested permission is granted, and a single denial does
    // nothing. An empty result map also passes, since all is true on an empty collection.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) {
            startCall(context, coroutineScope, cache, myIdInt, token, otherIdInt, otherType, otherName, otherPhoto, pendingCallType.value)
        }
    }
    // A cancelled pick returns null and leaves any earlier attachment in place. A MIME type
    // starting with "video" marks the file as video; any other type, or none, marks it as image.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            pendingMediaUri.value = uri
            pendingMediaType.value = if (context.contentResolver.getType(uri)?.startsWith("video") == true) "video" else "image"
        }
    }
    // Whatever the checkout answers, the server is asked whether the order was paid.
    val paymentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Runs in the screen's coroutine scope, so it is cancelled if the screen leaves
        // composition.
        coroutineScope.launch {
            runPaymentVerification(myIdInt, myType, token, cache, context, isVerifyingPayment, showPaymentDialog, phonePeOrderId)
        }
    }

    // Incoming call signals, pushed or polled
    DisposableEffect(Unit) {
        // The receiver gets the call states by reference, so anything it writes shows in the
        // header's overlay.
        val receiver = CallSignalReceiver(incomingCallData, showIncomingCallOverlay, isCallActive, callStartTime)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(MyFirebaseMessagingService.ACTION_RTC_SIGNAL))
        // Unregistered when the screen leaves composition, so signals after that reach no receiver
        // here.
        onDispose { LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver) }
    }
    LaunchedEffect(Unit) {
        // Once the screen leaves composition, isActive turns false and delay throws, and either
        // one ends the loop.
        while (isActive) {
            // Polled signals are rebroadcast under the same action, so they reach the receiver by
            // the same path as pushed ones.
            pollCallSignals(context, myIdInt, myType, token)
            delay(2000)
        }
    }

    // Full load, then every 3 s only the messages after the last one held
    LaunchedEffect(Unit) {
        // The full conversation replaces whatever the list held. A failed load leaves the list
        // empty and the cursor at 0.
        safeApiCall("ChatScreen") { getChatService().getMessages(myIdInt, myType, otherIdInt, otherType, token) }?.let {
            messages.clear()
            messages.addAll(it.messages)
            // The cursor starts at the highest id, e.g. ids 3, 7 and 5 give 7, or at 0 for an
            // empty chat.
            lastMessageId.value = it.messages.maxOfOrNull { m -> m.id } ?: 0
        }
        while (isActive) {
            // The delay comes first, so the first incremental poll runs three seconds after the
            // full load.
            delay(3000)
            val newer = safeApiCall("ChatScreen") {
                getChatService().getMessages(myIdInt, myType, otherIdInt, otherType, token, lastMessageId.value)
            }?.messages ?: continue
            // Sends also append messages, so ids already held are dropped to keep the LazyColumn
            // keys unique.
            newer.filter { m -> messages.none { it.id == m.id } }.let { messages.addAll(it) }
            // maxOf keeps the cursor from moving back, and an empty answer leaves it unchanged.
            lastMessageId.value = maxOf(lastMessageId.value, newer.maxOfOrNull { it.id } ?: 0)
        }
    }

    val listState = rememberLazyListState()
    // Keyed on the message count, so it scrolls to the newest message after the first load and
    // after each append.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }
    val onMediaClick = OpenFullscreenMedia(fullscreenMediaUrl, fullscreenMediaType)

    // A Box, so the payment dialog and the full-screen viewer below are drawn over the Scaffold.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = BackgroundColor,
            topBar = {
                ChatHeader(
                    showIncomingCallOverlay, incomingCallData, coroutineScope, token, otherIdInt, otherType,
                    context, cache, myIdInt, otherName, otherPhoto, permissionLauncher, isBlockedByMe,
                    pendingCallType, showMenu, myType, navController
                ).Content()
            },
            bottomBar = {
                Column(Modifier.fillMaxWidth().background(Color.White).padding(8.dp)) {
                    // The attachment row appears while a type is recorded, and its close button
                    // clears both the URI and the type.
                    pendingMediaType.value?.let { type ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (type == "video") "Video attached" else "Image attached", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            IconButton(onClick = { pendingMediaUri.value = null; pendingMediaType.value = null }) {
                                Icon(Icons.Filled.Close, contentDescription = "Remove attachment")
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // ImageAndVideo lets the picker offer both kinds of media.
                        IconButton(onClick = {
                            mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                        }) { Icon(Icons.Filled.AttachFile, contentDescription = "Attach", tint = PrimaryColor) }
                        OutlinedTextField(
                            value = inputText.value,
                            onValueChange = { inputText.value = it },
                            placeholder = { Text("Type a message") },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(24.dp)
                        )
                        // Each tap builds a new SendAction from the current states and runs it in
                        // a new coroutine.
                        IconButton(
                            onClick = {
                                coroutineScope.launch {
                                    SendAction(
                                        myIdInt, myType, otherIdInt, otherType, token, messages, context, isSending,
                                        isBlockedByMe, isMeBlockedByOther, pendingMediaUri, pendingMediaType, inputText,
                                        lastMessageId, requiredAmount, sdkToken, phonePeOrderId, showPaymentDialog
                                    )(this)
                                }
                            },
                            enabled = !isSending.value && !isVerifyingPayment.value,
                            modifier = Modifier.background(PrimaryColor, RoundedCornerShape(50)).semantics { contentDescription = "Send" }
                        ) { SendButtonIcon(isSending, isVerifyingPayment).Content() }
                    }
                }
            }
        ) { padding ->
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A message counts as mine only when both its sender id and its sender type match
                // mine, so an equal id under another type shows as the other's.
                items(messages, key = { it.id }) { msg ->
                    MessageBubble(msg, msg.sender_id == myIdInt && msg.sender_type == myType, onMediaClick)
                }
            }
        }

        // The dialog stays up after Pay and is closed by runPaymentVerification once the checkout
        // returns. The amount is a Double, so 5 appears as "₹5.0".
        if (showPaymentDialog.value) {
            AlertDialog(
                onDismissRequest = { showPaymentDialog.value = false },
                title = { Text("Payment required") },
                text = { Text("Your free messages are used up. Pay ₹${requiredAmount.value} to keep chatting.") },
                confirmButton = {
                    Button(onClick = {
                        paymentLauncher.launch(Intent(context, PaymentGatewayActivity::class.java).apply {
                            // The checkout activity gets the token and order id stored from the
                            // payment demand.
                            putExtra("sdkToken", sdkToken.value)
                            putExtra("orderId", phonePeOrderId.value)
                        })
                    }) { Text("Pay ₹${requiredAmount.value}") }
                },
                dismissButton = { TextButton(onClick = { showPaymentDialog.value = false }) { Text("Cancel") } }
            )
        }

        // Full-screen media
        fullscreenMediaUrl.value?.let { url ->
            BackHandler { fullscreenMediaUrl.value = null }
            // Drawn last in the Box, so it covers the chat. The BackHandler above makes the back
            // gesture close the viewer instead of leaving the screen.
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                if (fullscreenMediaType.value == "video") {
                    // The factory runs when the view is created, so playback starts as soon as the
                    // viewer opens.
                    AndroidView(factory = { VideoView(it).apply { setVideoURI(Uri.parse(url)); start() } }, modifier = Modifier.fillMaxSize())
                } else {
                    // Fit shows the whole image inside the screen, letterboxed on the black
                    // background.
                    AsyncImage(model = url, contentDescription = "Full screen image", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                IconButton(onClick = { fullscreenMediaUrl.value = null }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
                }
            }
        }
    }
}

/**
 * One message, made of optional media, optional text and a timestamp, in a bubble aligned right
 * for mine and left for the other's.
 */
@Composable
private fun MessageBubble(msg: ChatMessage, isMine: Boolean, onMediaClick: (String, String) -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart) {
        // Capped at 280dp wide so long messages wrap; my bubbles use PrimaryColor with white text.
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .background(if (isMine) PrimaryColor else Color.White, RoundedCornerShape(16.dp))
                .padding(10.dp)
        ) {
            // Media is drawn only for a non-empty path. mediaUrl keeps full http addresses as they
            // are and completes relative paths.
            msg.file_path?.takeIf { it.isNotEmpty() }?.let { path ->
                val url = mediaUrl(path)
                // With no recorded type, the file is treated as an image.
                val type = msg.file_type ?: "image"
                // A video shows as a black tile with a play icon. Tapping any media opens it full
                // screen, together with its type.
                if (type == "video") {
                    Box(
                        Modifier.size(200.dp, 140.dp).background(Color.Black, RoundedCornerShape(12.dp)).clickable { onMediaClick(url, type) },
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Filled.PlayArrow, contentDescription = "Video", tint = Color.White, modifier = Modifier.size(48.dp)) }
                } else {
                    // Crop fills the 200dp square, while the full-screen view shows the image
                    // uncropped.
                    AsyncImage(
                        model = url,
                        contentDescription = "Image",
                        modifier = Modifier.size(200.dp).clickable { onMediaClick(url, type) },
                        contentScale = ContentScale.Crop
                    )
                }
            }
            // Media-only messages have empty text, so they show no text line.
            if (msg.message.isNotEmpty()) {
                Text(msg.message, color = if (isMine) Color.White else TextPrimary, fontSize = 15.sp)
            }
            Text(
                formatTimestamp(msg.timestamp),
                color = if (isMine) Color.White.copy(alpha = 0.8f) else TextSecondary,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}
