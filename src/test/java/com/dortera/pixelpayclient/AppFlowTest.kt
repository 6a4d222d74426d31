/*
 * Robolectric tests that drive MainActivity through Compose semantics against ShopFixture. The
 * fixture supplies the app, the repository, a test server and the activities that were started.
 * The tests cover first setup and registration, the device-admin request, a lock reported by the
 * server opening LockActivity, and the Account tab. Before each test WorkManager is replaced by a
 * test instance with a synchronous executor, and the fixture's server is stopped after each.
 */
package com.dortera.pixelpayclient

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dortera.pixelpay.shared.util.Formatters
import com.dortera.pixelpayclient.admin.PixelPayDeviceAdminReceiver
import com.dortera.pixelpayclient.ui.LockActivity
import com.dortera.pixelpayclient.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * An empty compose rule, because each test launches its own activity through ActivityScenario
     * and the rule is used only to find and drive the composed content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val shop = ShopFixture()

    /**
     * Runs before any activity starts, so the app's WorkManager calls reach this test instance,
     * and the synchronous executor runs enqueued work at once.
     */
    @Before fun initWorkManager() =
        WorkManagerTestInitHelper.initializeTestWorkManager(shop.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    @After fun stop() = shop.server.stop()

    /**
     * Checks for the text without asserting, so it can serve as a waitUntil condition that keeps
     * polling until the text appears.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Presses the node with that content description for 5,100 ms. The tests use it on the logos
     * before the shop settings or the PIN prompt appear.
     */
    private fun holdFiveSeconds(description: String) =
        rule.onNodeWithContentDescription(description).performTouchInput { longClick(durationMillis = 5_100) }

    @Test fun freshInstallRegistersThroughTheSetupScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Pixel Pay Client Setup").assertIsDisplayed()
            rule.onNodeWithText(shop.deviceId).assertExists()
            holdFiveSeconds("Pixel Pay Logo")
            rule.onNodeWithText("PixelPay Server URL").performTextInput(shop.server.baseUrl)
            rule.onNodeWithText("নতুন Shop PIN (৪+ সংখ্যা)").performTextInput("1234")
            rule.onNodeWithText("সংরক্ষণ").performClick()
            // The first attempt uses 000000 and expects the server's rejection, so the error path
            // and the retry with the fixture's real code run on the same screen.
            rule.onNodeWithText("Pairing Code").performTextInput("000000")
            rule.onNodeWithText("Customer Name").performTextInput("Rahim Uddin")
            rule.onNodeWithText("Phone").performTextInput("01800000000")
            rule.onNodeWithText("ডিভাইস রেজিস্টার করুন").performScrollTo().performClick()
            rule.waitUntil(5_000) { shows("Pairing code is wrong, used or expired") }
            rule.onNodeWithText("Pairing Code").performTextReplacement(shop.pairingCode())
            rule.onNodeWithText("ডিভাইস রেজিস্টার করুন").performScrollTo().performClick()
            rule.waitUntil(5_000) { shows("মোট বকেয়া / Total due") }
            // Success is judged three ways: the home screen's due label appears, the shop PIN was
            // stored, and exactly one unique work named pixelpay_status_poll_15m exists.
            assertTrue(shop.repository.verifyShopPin("1234"))
            assertEquals(1, WorkManager.getInstance(shop.app).getWorkInfosForUniqueWork("pixelpay_status_poll_15m").get().size)
        }
    }

    @Test fun setupAsksForDeviceAdmin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Called once before the click with its result ignored, so that the later single() is
            // expected to see only the intent the click starts.
            shop.startedActivities()
            rule.onNodeWithText("Fallback: Device Admin অনুমতি দিন").performScrollTo().performClick()
            val request = shop.startedActivities().single()
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
            assertEquals(ComponentName(shop.app, PixelPayDeviceAdminReceiver::class.java),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        }
    }

    @Test fun deviceTheServerReportsLockedOpensTheLockScreen() {
        // Registration and a first refresh run through the fixture before launch, so the app
        // starts registered. lock() then changes the server side, and the test waits for the
        // repository to report the lock after launch.
        shop.registerWithPlan().refresh()
        shop.lock()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { shop.repository.state.value.isEffectivelyLocked }
            rule.waitForIdle()
            // waitForIdle lets the start of LockActivity be recorded before the started activities
            // are checked.
            assertTrue(shop.startedActivities().any { it.component?.className == LockActivity::class.java.name })
        }
    }

    @Test fun accountTabShowsTheIdentityOpensShopSettingsAndCallsTheShop() {
        shop.registerWithPlan().refresh()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { shows("Account") }
            rule.onNodeWithText("Account").performClick()
            rule.onNodeWithText("Rahim Uddin").assertIsDisplayed()
            rule.onNodeWithText("Device ID: ${shop.deviceId}").assertIsDisplayed()
            holdFiveSeconds("Shop Logo")
            // The hold on the shop logo asks for the shop PIN first, and cancelling it returns to
            // the Account tab.
            rule.onNodeWithText("Shop PIN প্রয়োজন").assertIsDisplayed()
            rule.onNodeWithText("বাতিল").performClick()
            shop.startedActivities()
            // The support row may lie below the visible area, so the scrollable container is
            // scrolled to it first. Tapping it must start a dial intent, not a call, with a tel:
            // URI built from the support number.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("শপ সাপোর্ট: 01711000000"))
            rule.onNodeWithText("শপ সাপোর্ট: 01711000000").performClick()
            val dial = shop.startedActivities().single()
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:01711000000", dial.dataString)
        }
    }
}
