/*
 * Checks lock enforcement with the app made device owner through Robolectric's shadow
 * DevicePolicyManager. Before each test, the shop locks the device on ShopServerStub and the
 * repository refreshes. The tests drive MainActivity, LockActivity, StatusPollWorker and
 * LockMonitorService. They then read the effects back from the lock task packages, the factory
 * reset user restriction and the shadow application's queues of started activities and services.
 */
package com.dortera.pixelpayclient

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.dortera.pixelpayclient.admin.PixelPayDeviceAdminReceiver
import com.dortera.pixelpayclient.service.LockMonitorService
import com.dortera.pixelpayclient.ui.LockActivity
import com.dortera.pixelpayclient.ui.MainActivity
import com.dortera.pixelpayclient.worker.StatusPollWorker
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lock enforcement with this app as device owner, against a device that the shop has locked. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val shop = ShopFixture()
    private val dpm = shop.app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(shop.app, PixelPayDeviceAdminReceiver::class.java)

    /**
     * Every test starts from this state: a registered device with PIN 1234, a three-instalment
     * plan and a fetched lock with its message.
     */
    @Before fun lockedDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin)
        shop.registerWithPlan().lock("Pay the overdue instalment")
        shop.refresh()
    }

    @After fun stop() = shop.server.stop()

    private fun lockTaskPackages() = dpm.getLockTaskPackages(admin).toList()
    private fun factoryResetBlocked() = shop.app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET)
    /**
     * Calls the worker's doWork directly, outside WorkManager's scheduling, so its Result can be
     * compared.
     */
    private fun doWork() = runBlocking { TestListenableWorkerBuilder<StatusPollWorker>(shop.app).build().doWork() }
    /**
     * Because startedActivities drains the queue, each call sees only the activities started since
     * the previous call.
     */
    private fun startedClasses() = shop.startedActivities().map { it.component?.className }

    @Test fun lockedStatusMakesMainActivityEnforceTheLock() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Creating MainActivity while locked must finish it at once. It must also set the lock
        // task packages to the app followed by the allowed packages, block factory reset, start
        // LockMonitorService and open LockActivity as the only activity.
        assertTrue(main.isFinishing)
        assertEquals(listOf(shop.app.packageName) + shop.repository.allowedPackageNames, lockTaskPackages())
        assertTrue(factoryResetBlocked())
        assertEquals(LockMonitorService::class.java.name, shadowOf(shop.app).nextStartedService.component!!.className)
        assertEquals(listOf(LockActivity::class.java.name), startedClasses())
    }

    @Test fun pollAfterUnlockClearsTheLock() {
        // Restrictions are applied by hand so that the poll below has something to clear.
        shop.app.deviceOwnerManager.applyLockRestrictions(shop.repository.allowedPackageNames)
        val lockScreen = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        shop.unlock()
        // After the shop unlocks, one successful poll must undo everything: it empties the lock
        // task list, allows factory reset, stops the monitor service and finishes the open lock
        // screen.
        assertEquals(ListenableWorker.Result.success(), doWork())
        assertEquals(emptyList<String>(), lockTaskPackages())
        assertFalse(factoryResetBlocked())
        assertEquals(LockMonitorService::class.java.name, shadowOf(shop.app).nextStoppedService.component!!.className)
        assertTrue(lockScreen.isFinishing)
    }

    @Test fun failedPollKeepsTheLockAndRetries() {
        shop.server.stop()
        // A poll that cannot reach the server asks for a retry. Meanwhile the device must stay
        // restricted.
        assertEquals(ListenableWorker.Result.retry(), doWork())
        assertTrue(lockTaskPackages().contains(shop.app.packageName))
        assertTrue(factoryResetBlocked())
        assertEquals(LockMonitorService::class.java.name, shadowOf(shop.app).nextStartedService.component!!.className)
    }

    @Test fun lockScreenRefreshAfterPaymentAndUnlockLeavesIt() {
        ActivityScenario.launch(LockActivity::class.java).use {
            rule.onNodeWithText("Pay the overdue instalment").assertIsDisplayed()
            // 3000 covers all three instalments of 1000.
            shop.pay(3000.0)
            shop.unlock()
            // Drains earlier starts so that the check below sees only what the refresh started.
            shop.startedActivities()
            rule.onNodeWithText("Refresh device status").performScrollTo().performClick()
            rule.waitUntil(5_000) { !shop.repository.isEffectivelyLocked() }
            rule.waitForIdle()
            assertTrue(startedClasses().contains(MainActivity::class.java.name))
            assertEquals(emptyList<String>(), lockTaskPackages())
        }
    }

    @Test fun failedLockScreenRefreshShowsTheNetworkError() {
        ActivityScenario.launch(LockActivity::class.java).use {
            shop.server.stop()
            rule.onNodeWithText("Refresh device status").performScrollTo().performClick()
            // The refresh completes after the click returns, so the test waits for lastSyncError
            // to be set. The device stays locked.
            rule.waitUntil(5_000) { shop.repository.state.value.lastSyncError != null }
            rule.onNodeWithText("Reconnect").assertExists()
            assertTrue(shop.repository.isEffectivelyLocked())
        }
    }

    @Test fun lockScreenActionsSendTheirIntents() {
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.Main")
        // A launcher activity in the dialer package gives the Phone action something to open. No
        // messaging app is registered, so Messages is expected to start nothing.
        shadowOf(shop.app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(shop.app.packageManager).addIntentFilterForActivity(dialer,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        ActivityScenario.launch(LockActivity::class.java).use { scenario ->
            shop.startedActivities()
            fun tap(text: String): List<Intent> {
                rule.onNodeWithText(text).performScrollTo().performClick()
                return shop.startedActivities()
            }
            assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, tap("Mobile Data").single().action)
            assertEquals("com.android.dialer", tap("Phone").single().component!!.packageName)
            assertEquals(emptyList<Intent>(), tap("Messages"))
            val call = tap("Customer service").single()
            assertEquals(Intent.ACTION_DIAL, call.action)
            // The dial URI carries ShopFixture's default support number.
            assertEquals("tel:01711000000", call.dataString)
            assertEquals("com.android.phone.EmergencyDialer.DIAL", tap("Emergency call").single().action)
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertFalse(it.isFinishing)
            }
        }
    }

    @Test fun serviceUnlockFromTheShopSettingsLeavesTheLockScreen() {
        ActivityScenario.launch(LockActivity::class.java).use {
            // the lock screen opens scrolled to its focused first card; the shop name sits above it
            rule.onNodeWithContentDescription("Lock Icon").performScrollTo().performTouchInput { longClick(durationMillis = 5_100) }
            // The hold of just over five seconds above reveals this PIN field, and 1234 is the PIN
            // that registerWithPlan saved.
            rule.onNodeWithText("Shop PIN").performTextInput("1234")
            rule.onNodeWithText("যাচাই").performClick()
            // Drains earlier starts so that a MainActivity start can only come from the service
            // unlock.
            shop.startedActivities()
            rule.onNodeWithText("সার্ভিস আনলক করুন").performClick()
            rule.waitForIdle()
            assertFalse(shop.repository.isEffectivelyLocked())
            assertTrue(startedClasses().contains(MainActivity::class.java.name))
        }
    }

    @Test fun removingDeviceOwnerFromTheShopSettingsClearsTheRestrictions() {
        shop.app.deviceOwnerManager.applyLockRestrictions(shop.repository.allowedPackageNames)
        ActivityScenario.launch(LockActivity::class.java).use {
            rule.onNodeWithContentDescription("Lock Icon").performScrollTo().performTouchInput { longClick(durationMillis = 5_100) }
            rule.onNodeWithText("Shop PIN").performTextInput("1234")
            rule.onNodeWithText("যাচাই").performClick()
            rule.onNodeWithText("Device Owner সরান").performClick()
            rule.onNodeWithText("DPC সরান").performClick()
            rule.waitForIdle()
            // Robolectric's DevicePolicyManager does not model giving up device ownership; the restrictions go first
            assertFalse(factoryResetBlocked())
            assertEquals(emptyList<String>(), lockTaskPackages())
        }
    }

    @Test fun monitorServiceBringsTheLockScreenBackUntilUnlocked() {
        // Flags 0 and start id 1 start the service as a plain startService would. It must then run
        // in the foreground with a notification titled Device locked.
        val service = Robolectric.buildService(LockMonitorService::class.java).create().startCommand(0, 1).get()
        assertEquals("Device locked", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        // Running the main looper's pending work lets the service start LockActivity.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LockActivity::class.java.name), startedClasses())
        shop.unlock()
        shop.refresh()
        // Moving the main looper six seconds on gives the service time to see the unlocked state
        // and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
