/*
 * Shows the conversation inbox for the user given by myId as a Compose screen that loads the
 * conversation list from the chat API and then fetches it again every four seconds. InboxScreen
 * owns the state: a snapshot list of conversations, an error message and a debug string. That
 * state is filled from loadConversationsWithFullDebug, which wraps one API call and returns the
 * list, an error or null, and debug text. From that state the screen picks ErrorView, EmptyView or
 * ConversationList. ConversationRow, AvatarView and ConversationStatus draw a single conversation,
 * and formatTimestamp turns the last message time into a short label.
 */
package com.valnetix.app.ui.theme

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valnetix.app.ServerAddress
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// ─── Color Palette ──────────────────────────────────────────────────────────


val PrimaryColor = Color(0xFF00C4B4)
val AccentColor = Color(0xFFFF0000)
val BackgroundColor = Color(0xFFF8FAFC)
val TextPrimary = Color(0xFF1A1A1A)
val TextSecondary = Color(0xFF6B7280)

// ─── API Service ─────────────────────────────────────────────────────────────
private val chatService: ChatApiService by lazy {
    // Created on first access and then shared by every call in this file, so all loads reuse one
    // service instance; the first access happens inside a loading coroutine, not during
    // composition.
    ApiClient.getClientForChat().create(ChatApiService::class.java)
}

// ─── Main Composable ────────────────────────────────────────────────────────
@Composable
fun InboxScreen(
    navController: NavController,
    myId: String,
    token: String?
) {
    val context = LocalContext.current
    val cache = UserCacheManager.getInstance(context)
    // A snapshot-state list kept across recompositions, so clearing or adding to it recomposes the
    // Box below; both loading effects write to this same list.
    val conversations = remember { mutableStateListOf<Conversation>() }

    // Animation state
    val scaleAnim = animateFloatAsState(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 500)
    )

    // Error/Debug state
    val error = remember { mutableStateOf<String?>(null) }
    val debugInfo = remember { mutableStateOf<String?>(null) }

    // ✅ Convert myId string to int
    val myIdInt = myId.toIntOrNull() ?: 0

    // ✅ Get myType from cache manager
    val myType = cache.getTableSource() ?: "user"

    // ✅ DEBUG: Log inbox parameters
    LaunchedEffect(Unit) {
        Log.d("InboxScreen", "=== INBOX OPENED ===")
        Log.d("InboxScreen", "myId: $myId → $myIdInt")
        Log.d("InboxScreen", "myType: $myType")
        // The token itself never reaches the log: a present token prints as *** followed by its
        // length, and a null token prints null for both parts.
        Log.d("InboxScreen", "token: ${token?.let { "***" }}... (${token?.length})")
    }

    // Load conversations with full debug
    LaunchedEffect(Unit) {
        // The first full load, with sinceId left at its default of null; its debug text is kept
        // even on success so ErrorView can show it if a later error appears.
        val (result, err, debug) = loadConversationsWithFullDebug(
            myId = myIdInt,
            myType = myType,
            token = token
            // sinceId = null means full load
        )
        debugInfo.value = debug
        if (err != null) {
            error.value = err
            // On failure the list is emptied, so the error branch is the only content and no stale
            // rows remain underneath it.
            conversations.clear()
        } else {
            conversations.clear()
            // Sorted newest first by comparing the last_message_time strings; when they use the
            // fixed-width yyyy-MM-dd HH:mm:ss form that formatTimestamp parses, string order
            // equals time order.
            conversations.addAll(result.sortedWith(compareByDescending { it.last_message_time }))
        }
    }

    // ✅ AUTO-REFRESH EVERY 4 SECONDS
    LaunchedEffect(Unit) {
        while (isActive) {
            // The wait comes before the request, so the first poll runs four seconds after the
            // screen opens rather than at the same moment as the initial load above.
            delay(4000) // 4 seconds

            // The debug string is dropped here, so debugInfo keeps the value from the initial load
            // even after later polls.
            val (result, err, _) = loadConversationsWithFullDebug(
                myId = myIdInt,
                myType = myType,
                token = token
                // NO sinceId = full load always
            )

            // A failed poll keeps the current list and the current error; a successful poll
            // clears the error and replaces the list.
            if (err == null) {
                error.value = null
                val sorted = result.sortedWith(compareByDescending { it.last_message_time })
                // Only update if different
                if (sorted != conversations.toList()) {
                    conversations.clear()
                    conversations.addAll(sorted)
                }
            }
        }
    }

    MaterialTheme(
        colorScheme = androidx.compose.material3.lightColorScheme(
            primary = PrimaryColor,
            onPrimary = Color.White,
            secondary = AccentColor,
            background = BackgroundColor,
            onBackground = TextPrimary,
            surface = Color.White
        )
    ) {
        Scaffold(
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PrimaryColor)
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Leaves the inbox by popping the back stack; the LaunchedEffect polling loop
                    // is cancelled when this composable leaves composition, which ends the while
                    // (isActive) loop.
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                    }
                    Text(
                        text = "Messages",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            bottomBar = {},
            content = { padding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .scale(scaleAnim.value)
                ) {
                    // Copied to a local so the null check and the ErrorView argument see the same
                    // value within this composition.
                    val currentError = error.value
                    // The error check comes first, so while an error is set, the error view
                    // replaces the list even if conversations still holds rows from an earlier
                    // successful load.
                    when {
                        currentError != null -> ErrorView(currentError, debugInfo.value)
                        conversations.isEmpty() -> EmptyView()
                        else -> ConversationList(
                            conversations = conversations,
                            navController = navController,
                            myId = myId,
                            token = token,
                            myType = myType
                        )
                    }
                }
            }
        )
    }
}

// ✅ Error View with Debug Info
@Composable
fun ErrorView(error: String, debug: String?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Scrollable because the debug text can be a full stack trace from a thrown exception,
        // which would not fit on screen.
        Column(
            Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Error loading inbox", color = Color.Red, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(error, color = TextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)

            // The debug block is shown only when debug text exists; the error message above is
            // always shown.
            if (debug != null) {
                Spacer(Modifier.height(12.dp))
                Text("DEBUG INFO:", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(debug, color = Color.Gray, fontSize = 10.sp)
            }
        }
    }
}

@Composable
fun EmptyView() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("No messages yet", color = TextSecondary, fontSize = 16.sp)
    }
}

@Composable
fun ConversationList(
    conversations: List<Conversation>,
    navController: NavController,
    myId: String,
    token: String?,
    myType: String
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // One item per conversation, with the key taken from each conversation's partner_id, so
        // partner_id values must be unique within the list for LazyColumn keys to work.
        items(
            count = conversations.size,
            key = ConversationListKeyAt({ it.partner_id }, conversations),
            contentType = ConversationListContentType(ConversationListNoContentType, conversations)
        ) { index ->
            ConversationListItemContent(conversations, navController, myId, token, myType)(this, index)
        }
    }
}

@Composable
fun ConversationRow(
    conversation: Conversation,
    onClick: () -> Unit
) {
    // ✅ Animate on load
    val isVisible = remember { mutableStateOf(false) }
    // Rows start at 0.8 scale and zero alpha, then animate to 1 over 300 ms once isVisible turns
    // true, giving each row a grow-and-fade-in when it first enters composition.
    val scaleAnimation = animateFloatAsState(
        targetValue = if (isVisible.value) 1f else 0.8f,
        animationSpec = tween(durationMillis = 300)
    )
    val alphaAnimation = animateFloatAsState(
        targetValue = if (isVisible.value) 1f else 0f,
        animationSpec = tween(durationMillis = 300)
    )

    // Runs once per row instance because its key is Unit; flipping isVisible after the first frame
    // is what starts both animations.
    LaunchedEffect(Unit) {
        isVisible.value = true
    }

    // The modifiers apply in order, so the clickable area includes the vertical padding, and the
    // scale and alpha animations affect the card together with its shadow.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
            .scale(scaleAnimation.value)
            .graphicsLayer(alpha = alphaAnimation.value)
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = 0.95f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.White,
                            BackgroundColor
                        )
                    )
                )
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            AvatarView(conversation)

            Spacer(modifier = Modifier.width(12.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = conversation.partner_name,
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(modifier = Modifier.height(2.dp))

                Text(
                    text = conversation.last_message,
                    color = if (conversation.unread_count > 0) TextPrimary else TextSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (conversation.unread_count > 0)
                        FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            ConversationStatus(conversation)
        }
    }
}

@Composable
fun AvatarView(conversation: Conversation) {
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        PrimaryColor,
                        Color(0xFFE0F2F1)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        val photoUrl = conversation.partner_photo

        // A null or empty partner_photo falls through to the initial-letter branch.
        if (!photoUrl.isNullOrEmpty()) {
            // ✅ PHOTO: crop to center
            val fullPhotoUrl = if (photoUrl.startsWith("http")) {
                photoUrl
            } else {
                ServerAddress.of("https://media.example/$photoUrl")
            }

            AsyncImage(
                model = fullPhotoUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop  // ✅ SYMMETRICAL CROP
            )
        } else {
            // ✅ NO PHOTO: show initial letter
            val initial = conversation.partner_name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            Text(
                text = initial,
                color = PrimaryColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun ConversationStatus(conversation: Conversation) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        // The time label is always shown, even when formatTimestamp cannot parse the value and
        // returns "?".
        Text(
            text = formatTimestamp(conversation.last_message_time),
            color = TextSecondary,
            fontSize = 11.sp
        )

        // The badge and the spacer above it appear only when unread_count is positive; the count
        // is drawn as its full decimal string inside a fixed 22 dp circle.
        if (conversation.unread_count > 0) {
            Spacer(modifier = Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(AccentColor),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = conversation.unread_count.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// ─── Data Loading with Full Debug ───────────────────────────────────────────

// ✅ Returns debug info including full URL
private suspend fun loadConversationsWithFullDebug(
    myId: Int,
    myType: String,
    token: String?,
    sinceId: Int? = null
): Triple<List<Conversation>, String?, String> {
    // Every outcome becomes a Triple of list, error message or null, and debug text, so callers
    // never see an exception. Any error comes with an empty list.
    return try {
        val response = chatService.getConversations(
            myId,
            myType,
            token,
            sinceId
        )

        // Read from the underlying HTTP response, so the debug text shows the exact URL that was
        // requested, with its query values, and the status code.
        val requestUrl = response.raw().request.url.toString()
        val code = response.code()

        val fullDebug = "URL: $requestUrl\nCode: $code"

        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with no body is reported as the error "Empty response" rather
            // than as an empty inbox.
            if (body != null) {
                Triple(body.conversations, null, fullDebug)
            } else {
                Triple(emptyList(), "Empty response", fullDebug)
            }
        } else {
            Triple(emptyList(), "Server error ${response.code()}", fullDebug)
        }
    } catch (e: Exception) {
        // On an exception the error is its message, or its toString when the message is null, and
        // the debug text becomes the full stack trace instead of the URL and code.
        Triple(emptyList(), e.message ?: e.toString(), e.stackTraceToString())
    }
}

// ─── Utility Functions ──────────────────────────────────────────────────────

fun formatTimestamp(isoString: String): String {
    return try {
        // Parses in the device's default time zone; input not in yyyy-MM-dd HH:mm:ss form makes
        // parse throw, which the catch turns into "?".
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date = sdf.parse(isoString)
        val now = System.currentTimeMillis()
        // A timestamp in the future gives a negative diff and therefore shows as "Now".
        val diff = now - (date?.time ?: 0L)

        when {
            diff < 60_000 -> "Now"
            // Whole minutes, rounded down: a diff of 150000 ms gives 150000 / 60000 = 2, shown as
            // "2m ago".
            diff < 3_600_000 -> "${diff / 60_000}m ago"
            // From one hour up to 24 hours ago shows clock time in HH:mm form; anything older
            // shows month and day.
            diff < 86_400_000 -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
            else -> SimpleDateFormat("MMM dd", Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        "?"
    }
}
