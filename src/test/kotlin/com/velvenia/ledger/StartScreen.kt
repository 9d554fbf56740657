package com.velvenia.ledger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not part of the suite (app/pom.xml leaves it out): the README's start command. It starts the app
 * in Robolectric as a new user, prints the texts of the consent screen, agrees, and prints the
 * texts of the first tab. `png` does the same and saves both screens as PNG into -Dshots=DIR; it
 * needs Robolectric's native graphics, which exist for x86_64 (not for Linux on Arm).
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @get:Rule val rule = createEmptyComposeRule()

    private fun show(title: String, scenario: ActivityScenario<MainActivity>, png: Boolean) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
        println("=== $title ===\n" + texts.joinToString("\n"))
        val dir = System.getProperty("shots")?.takeIf { png && it.isNotBlank() } ?: return
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(dir).apply { mkdirs() }.resolve("$title.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved $file")
        }
    }

    @Test fun show() = run(false)

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun png() = run(true)

    private fun run(png: Boolean) {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        show("consent", scenario, png)
        rule.onNodeWithText("同意并开始使用").performClick()
        rule.waitUntil(5000) { rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString("统计")))).fetchSemanticsNodes().isNotEmpty() }
        show("tabs", scenario, png)
    }
}
