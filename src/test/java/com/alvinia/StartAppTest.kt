package com.alvinia

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

/** The README's start command: the app opens on Home, and a picture of the screen is written to target/. */
class StartAppTest : AppTestSupport() {
    @Test
    fun opensOnHome() {
        waitFor("0 fotografías · Protegidas localmente")
        rule.onNodeWithText("Aún no hay fotografías").assertIsDisplayed()
        println("Home screen: " + screenshot("home"))

        protect(photo(android.graphics.Color.RED))
        waitFor("1 fotografía · Protegidas localmente")
        rule.onNodeWithContentDescription("Cifrada", useUnmergedTree = true).assertIsDisplayed()

        click("Bóveda")
        waitFor("1 fotografía en la bóveda")
    }
}
