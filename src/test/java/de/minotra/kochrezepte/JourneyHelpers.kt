/*
 * Shared extensions on the MainActivity compose rule that the journey tests build on. They cover
 * finding text and fields, skipping the splash, pressing back, opening the drawer and waiting in
 * real time for asynchronous work.
 */
package de.minotra.kochrezepte

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

fun appRule() = createAndroidComposeRule<MainActivity>()

/** Waits in real time, letting the main looper run, until the condition holds. */
fun AppRule.await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // check throws IllegalStateException once the deadline passes. With the default 10 s and
        // 50 ms sleeps, that is about 200 polls.
        check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms" }
        Thread.sleep(50)
        waitForIdle()
    }
}

/** Waits until the screen's list shows a node with that text. */
fun AppRule.waitForText(value: String, timeoutMillis: Long = 10_000) =
    await(timeoutMillis) { runCatching { scrollTo(value) }.isSuccess }

/**
 * Editable nodes are excluded so that a query typed into the search field does not match.
 * text("Nudeln Bolognese") then finds the list card, not the search box.
 */
fun AppRule.text(value: String, substring: Boolean = false) =
    onNode(hasText(value, substring = substring) and !hasSetTextAction())

fun AppRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/**
 * 3,100 ms on the virtual clock is just past the 3 s splash.
 */
fun AppRule.pastSplash() = mainClock.advanceTimeBy(3_100)

fun AppRule.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** Opens the home screen's drawer through its menu button and picks an entry. */
fun AppRule.openMenu(entry: String) {
    // Taps the fixed point at 38 by 32 dp on the first root, where the drawer's menu button sits.
    // A layout change that moves the button breaks this.
    onAllNodes(isRoot())[0].performTouchInput { click(Offset(38.dp.toPx(), 32.dp.toPx())) }
    text(entry).performClick()
}

/** Scrolls the screen's vertical list until the node with that text is shown. */
fun AppRule.scrollTo(value: String) = apply {
    onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(value, substring = true))
}
