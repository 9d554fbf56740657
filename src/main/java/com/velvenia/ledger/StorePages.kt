/*
 * Two stateless screens: a scrolling page that shows a policy title above its paragraphs, and a
 * centred consent gate that sends each tap to a callback from the caller. Neither keeps or saves
 * anything, so the caller chooses the navigation and remembers the consent. Both draw with the
 * shared ink, mute, paper and blue colours.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PolicyBody(title: String, paragraphs: List<String>) {
    // The padding comes after verticalScroll, so it pads the scrolling content and not the
    // viewport. The margins therefore move with the text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Paragraphs are drawn in list order. An empty list leaves only the title and the two
        // spacers.
        paragraphs.forEach { text ->
            // The "last updated" line is shown muted
            val color = if (text.startsWith("更新日期")) mute else ink.copy(alpha = 0.88f)
            Text(
                text,
                color = color,
                fontSize = 13.5.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
        // After the last paragraph's own 12dp bottom padding, this leaves 28dp of space at the end
        // of the scroll.
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun ConsentGate(
    onAgree: () -> Unit,
    onReject: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
) {
    // The content is centred and not scrollable, so on a very short screen it may not all fit.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(paper)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("一建记账", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("按一下，就记上一笔", color = mute, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        // The top padding before clip is an outer margin. Clip comes before background so the
        // white fill takes the rounded corners. The final 18dp is the card's inner padding.
        Column(
            modifier = Modifier
                .padding(top = 24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("欢迎使用", color = ink, fontWeight = FontWeight.SemiBold)
            Text(
                "在开始之前，请阅读并同意《用户协议》和《隐私政策》。这一版你记的账全部保存在本机，不会上传到任何服务器。",
                color = mute,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Only the text's own bounds respond to taps. The two links are spaced only by the
                // privacy link's 8dp start padding.
                Text(
                    "《用户协议》",
                    color = blue,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable { onTerms() },
                )
                Text(
                    "《隐私政策》",
                    color = blue,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clickable { onPrivacy() },
                )
            }
        }
        // Clickable comes before the vertical padding, so the 14dp is inside the tap area and the
        // whole blue bar responds. The top 22dp sits outside the bar as a margin.
        Text(
            "同意并开始使用",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(blue)
                .clickable { onAgree() }
                .padding(vertical = 14.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Clickable sits between the two paddings. The 14dp above stays outside the tap area,
        // while the 8dp around the text enlarges it.
        Text(
            "不同意",
            color = mute,
            fontSize = 13.sp,
            modifier = Modifier
                .padding(top = 14.dp)
                .clickable { onReject() }
                .padding(8.dp),
        )
    }
}
