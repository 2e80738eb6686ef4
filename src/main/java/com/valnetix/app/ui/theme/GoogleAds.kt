/*
 * Shows a rounded 350 by 60 dp ad banner whose image URLs come from a JSON array fetched once over
 * the network. GoogleAdsPlaceholder starts with a single promo URL, replaces it in a
 * LaunchedEffect with the fetched list, and passes the list to ExtraordinaryVerticalSlider. The
 * slider runs a 1000-page VerticalPager that maps pages onto the list by modulo, steps one page
 * back every seven seconds, and folds each page in 3D around its top or bottom edge while scaling
 * and fading it with lerp.
 */
package com.valnetix.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valnetix.app.ServerAddress
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
fun GoogleAdsPlaceholder(
    navController: NavController? = null,
    hasPermission: Boolean = false,
    viewModel: Any? = null,
    markerManager: Any? = null
) {
    // Starts non-empty so the slider has an image to show before, or instead of, the fetched list.
    var adUrls by remember {
        mutableStateOf<List<String>>(
            listOf(ServerAddress.of("https://ads.example/adsphoto/promo.png"))
        )
    }

    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        coroutineScope.launch {
            // The network read and JSON parsing run on the IO dispatcher, and only the resulting
            // list comes back for the state assignment.
            val fetchedUrls = withContext(Dispatchers.IO) {
                try {
                    val url = URL(ServerAddress.of("https://ads.example/adversting.php"))
                    val response = url.readBytes().toString(Charsets.UTF_8)
                    val jsonArray = JSONArray(response)
                    // Every array entry is read as a string, and only entries whose lowercased
                    // ending is one of five image extensions are kept, so "A.PNG" passes but
                    // "a.png?x=1" does not.
                    val urls = (0 until jsonArray.length()).map { jsonArray.getString(it) }
                        .filter { it.lowercase().run {
                            endsWith(".png") ||
                                    endsWith(".jpg") ||
                                    endsWith(".jpeg") ||
                                    endsWith(".webp") ||
                                    endsWith(".gif")
                        }}
                    // An empty filtered list falls back to the promo URL, so the slider always
                    // receives at least one URL.
                    if (urls.isEmpty()) listOf(ServerAddress.of("https://ads.example/adsphoto/promo.png")) else urls
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure, such as a network error or a response that is not a JSON array,
                    // also yields the promo URL.
                    listOf(ServerAddress.of("https://ads.example/adsphoto/promo.png"))
                }
            }
            // Assigning the state recomposes the banner with the new list.
            adUrls = fetchedUrls
            error = adUrls.isEmpty()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .wrapContentWidth(Alignment.CenterHorizontally)
    ) {
        Box(
            modifier = Modifier
                .width(350.dp)
                .height(60.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(2.dp, Color.Black.copy(alpha = 0.15f), RoundedCornerShape(12.dp)) // outer shadow glow
                .border(1.dp, Color.Black.copy(alpha = 0.4f), RoundedCornerShape(11.dp)) // inner border
                .background(Color.White, RoundedCornerShape(10.dp))
                .padding(1.dp),
            contentAlignment = Alignment.Center
        ) {
            // Only one branch is drawn, and the slider appears whenever neither flag is set.
            when {
                isLoading -> Text(
                    "Loading Ads...",
                    color = Color.Black,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
                error -> Text(
                    "No Ads Available",
                    color = Color.Black,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
                else -> ExtraordinaryVerticalSlider(urls = adUrls)
            }
        }
    }
}

@Composable
private fun ExtraordinaryVerticalSlider(urls: List<String>) {
    // Keeps the modulo on urls.size below from dividing by zero.
    if (urls.isEmpty()) return

    // A large fixed page count starting in the middle lets a short list loop: with 3 URLs, page
    // 500 shows index 2.
    val pageCount = 1000
    val midIndex = pageCount / 2
    val pagerState = rememberPagerState(initialPage = midIndex, pageCount = { pageCount })
    val density = LocalDensity.current

    // auto scroll every 7s to the previous page, jumping back to the middle at page 0
    LaunchedEffect(pagerState) {
        // Runs until the composable leaves composition, which cancels the effect.
        while (true) {
            delay(7000L)
            // Each tick moves back one page, so after 500 ticks page 0 is reached and the pager
            // jumps back to the middle without animation.
            if (pagerState.currentPage > 0) {
                pagerState.animateScrollToPage(pagerState.currentPage - 1)
            } else {
                pagerState.scrollToPage(midIndex)
            }
        }
    }

    // realIndex adds urls.size before the second modulo so the index always falls in 0 until
    // urls.size.
    VerticalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize()
    ) { page ->
        val realIndex = ((page % urls.size) + urls.size) % urls.size

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(glassOverlay)
                .graphicsLayer {
                    // Distance of this page from the scroll position, in pages: currentPage 500
                    // with fraction 0.25 gives 0.25 for page 500 and -0.75 for page 501.
                    val pageOffset =
                        pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                    // Clamped so pages a full page or more away hold the fully folded 90-degree
                    // pose.
                    val absOffset = abs(pageOffset).coerceIn(0f, 1f)

                    // At an offset of exactly 0 neither branch runs and the page keeps its
                    // default, unrotated pose.
                    if (pageOffset > 0) { // fold around the top edge
                        transformOrigin = TransformOrigin(0.5f, 0f)
                        rotationX = 90f * absOffset
                    } else if (pageOffset < 0) { // fold around the bottom edge
                        transformOrigin = TransformOrigin(0.5f, 1f)
                        rotationX = -90f * absOffset
                    }

                    // Offset 0 gives full size and alpha 1, offset 0.5 gives scale 0.95 and alpha
                    // 0.75, offset 1 gives 0.9 and 0.5.
                    val scale = lerp(0.9f, 1f, 1f - absOffset)
                    scaleX = scale
                    scaleY = scale
                    alpha = lerp(0.5f, 1f, 1f - absOffset)
                    // Scaled by screen density so the fold's perspective looks alike across
                    // displays.
                    cameraDistance = 12f * density.density
                }
        ) {
            // FillBounds stretches each image to the banner's shape instead of cropping it.
            AsyncImage(
                model = urls[realIndex],
                contentDescription = "Premium Ad",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.FillBounds
            )
        }
    }
}

/**
 * Gradient drawn behind each page, seen only where the image is transparent or not yet loaded.
 */
private val glassOverlay = Brush.verticalGradient(
    colors = listOf(
        Color.Black.copy(alpha = 0.05f),
        Color.Black.copy(alpha = 0.15f),
        Color.Black.copy(alpha = 0.05f)
    )
)

/**
 * Fraction 0 gives start and 1 gives stop, e.g. lerp(0.5, 1, 0.2) is 0.6.
 */
private fun lerp(start: Float, stop: Float, fraction: Float): Float {
    return (stop - start) * fraction + start
}
