/*
 * Registers a device with a plan on the fixture's server, then launches MainActivity on a tall
 * screen. It checks the home screen's two instalment lists, the week stepper and the payments tab
 * through the Compose test rule. The Bengali texts are matched exactly as the app shows them.
 */
package com.dortera.pixelpayclient

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dortera.pixelpay.shared.util.Formatters
import com.dortera.pixelpayclient.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home screen's lists on a tall screen, so that every row of the lazy list is composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class HomeTabsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val shop = ShopFixture()

    @After fun stop() = shop.server.stop()

    /**
     * Returns false instead of failing, so waitUntil can poll it until the rows are composed.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun homeListsUnpaidThenPaidInstalmentsAndStepsTheWeek() {
        shop.registerWithPlan().pay(1000.0)
        shop.refresh()
        // After paying 1000, instalment 1 is paid, so the earliest unpaid due date is instalment
        // 2's, today plus 20 days. The screen must open on the week starting there, and each arrow
        // moves it by seven days.
        val due = Formatters.parseDateOrNull(shop.repository.state.value.dueDate)!!
        fun week(from: java.time.LocalDate) =
            "${Formatters.formatShortDate(from.toString())} – ${Formatters.formatShortDate(from.plusDays(6).toString())}"
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { shows("কিস্তি #2") }
            rule.onNodeWithText("কিস্তি #1").assertDoesNotExist()
            // This tab swaps the lists: the paid instalment 1 appears and the unpaid instalment 2
            // disappears.
            rule.onNodeWithText("পরিশোধ").performClick()
            rule.onNodeWithText("কিস্তি #1").assertIsDisplayed()
            rule.onNodeWithText("কিস্তি #2").assertDoesNotExist()
            rule.onNodeWithText(week(due)).assertIsDisplayed()
            rule.onNodeWithContentDescription("Next week").performClick()
            rule.onNodeWithText(week(due.plusDays(7))).assertIsDisplayed()
            rule.onNodeWithContentDescription("Previous week").performClick()
            // Two steps back from the following week land on the week before the due date.
            rule.onNodeWithContentDescription("Previous week").performClick()
            rule.onNodeWithText(week(due.minusDays(7))).assertIsDisplayed()
        }
    }

    @Test fun paymentsTabListsPaymentsOrTheEmptyNote() {
        shop.registerWithPlan().refresh()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { shows("কিস্তি #1") }
            rule.onNodeWithText("পেমেন্ট").performClick()
            rule.onNodeWithText("এখনও কোনো পেমেন্ট হয়নি").assertIsDisplayed()
            // The payment is made on the server while the screen is open, so it appears only after
            // the Refresh icon fetches status again. Cash is the method that ShopFixture.pay
            // sends.
            shop.pay(700.0)
            rule.onNodeWithContentDescription("Refresh").performClick()
            rule.waitUntil(5_000) { shows("Cash পেমেন্ট") }
            rule.onNodeWithText("৳700").assertIsDisplayed()
        }
    }
}
