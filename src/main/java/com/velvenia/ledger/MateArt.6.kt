package com.velvenia.ledger

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

@Composable
fun MatePager(index: Int, skinId: String, onIndex: (Int) -> Unit) {
    val context = LocalContext.current
    val mates = Mates.all
    val scope = rememberCoroutineScope()
    val offsetPx = remember { mutableFloatStateOf(0f) }
    // Plain array read by the click, drag and settle lambdas, so they see the latest width without
    // being rebuilt.
    val pageWidth = remember { floatArrayOf(1f) }
    // Holds the running glide, shared between taps and drags.
    val glideJob = remember { mutableStateOf<Job?>(null) }
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(blue.copy(alpha = 0.12f))
                    .clickable { matePagerGlide(scope, glideJob, pageWidth, onIndex, index, mates, offsetPx, -1) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.ChevronLeft, null, tint = blue) }
            // index must lie within Mates.all, since both the title and the image index the list
            // directly.
            Text(
                mates[index].name,
                color = ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(blue.copy(alpha = 0.12f))
                    .clickable { matePagerGlide(scope, glideJob, pageWidth, onIndex, index, mates, offsetPx, 1) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.ChevronRight, null, tint = blue) }
        }
        BoxWithConstraints(
            Modifier.fillMaxWidth()
                .padding(top = 8.dp)
                .height(200.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .mateSwipe(
                    onDrag = { dx -> matePagerDrag(pageWidth, glideJob, offsetPx, dx) },
                    onSettle = {
                        // A drag past 18% of the page width turns to the neighbouring page.
                        val pw = pageWidth[0]
                        val dir = when {
                            // A positive offset means the content was dragged right, which turns
                            // to the previous page (-1). With a 1000 px page the threshold is 180
                            // px: an offset of 200 gives -1, and -200 gives 1.
                            matePagerOffset(offsetPx) > pw * 0.18f -> -1
                            matePagerOffset(offsetPx) < -pw * 0.18f -> 1
                            else -> 0
                        }
                        matePagerGlide(scope, glideJob, pageWidth, onIndex, index, mates, offsetPx, dir)
                    },
                ),
            propagateMinConstraints = false,
        ) {
            // Stored in a plain array rather than Compose state, so writing it while laying out
            // does not trigger recomposition. The floor of 1 keeps the width above zero before the
            // first real measurement.
            pageWidth[0] = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val person = mates[index]
            // The offset lambda reads offsetPx during placement, so drag updates move the image
            // without recomposing it.
            Box(
                Modifier
                    .fillMaxSize()
                    .offset { IntOffset(matePagerOffset(offsetPx).roundToInt(), 0) },
                contentAlignment = Alignment.Center,
            ) {
                // Keyed by mate and skin, so the image is rebuilt whenever either one changes.
                key(person.id, skinId) {
                    Image(
                        painter = painterResource(mateDrawable(person.id, skinId)),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.size(width = 108.dp, height = 151.dp),
                    )
                }
            }
        }
    }
}
