package de.minotra.kochrezepte

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AppJourneyTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)

    @Test
    fun startShowsSplashThenHome() {
        compose.onNodeWithText("LENA & TOM").assertExists()
        compose.mainClock.advanceTimeBy(3_100)
        compose.onNodeWithText("Suchen oder Filtern").assertExists()
        compose.onNodeWithText("Kategorien").assertExists()
        compose.onNodeWithText("Favoriten").assertExists()
    }
}
