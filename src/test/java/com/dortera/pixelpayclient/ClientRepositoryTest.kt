/*
 * Runs the app's repository against the ShopServerStub that ShopFixture starts on the loopback
 * address. The tests cover registration and its persisted state, status refresh, sync errors, the
 * shop PIN and the timed service unlock. Each test builds its own fixture and server, and stop()
 * shuts that server afterwards.
 */
package com.dortera.pixelpayclient

import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpayclient.data.ClientRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ClientRepositoryTest {
    private val shop = ShopFixture()
    /**
     * A getter rather than a stored value, so each use reads the application's current repository
     * through the fixture.
     */
    private val repo get() = shop.repository

    @After fun stop() = shop.server.stop()

    @Test fun registrationStoresTheTokenAndSurvivesARestart() {
        assertFalse(repo.state.value.isRegistered)
        repo.saveShopConfig(shop.server.baseUrl, "1234")
        val code = shop.pairingCode()
        assertTrue(runBlocking { repo.registerDevice(code, "Rahim Uddin", "01800000000", "Pixel 7") } is NetworkResult.Success)
        val state = repo.state.value
        assertTrue(state.isRegistered)
        assertEquals("Rahim Uddin", state.customerName)
        assertEquals("Test Shop", state.shopName)
        // The server accepts a pairing code only once, so the reused code is expected to give a
        // 400 error. That failed call must leave the registered customer unchanged.
        val reused = runBlocking { repo.registerDevice(code, "Other", "01900000000", "X") } as NetworkResult.Error
        assertEquals(400, reused.code)
        assertEquals("Rahim Uddin", repo.state.value.customerName)
        // A second ClientRepository on the same application stands for a restart. It must read
        // back the stored registration with the same deviceId.
        val restarted = ClientRepository(shop.app).state.value
        assertTrue(restarted.isRegistered)
        assertEquals(state.deviceId, restarted.deviceId)
    }

    @Test fun refreshStoresInstalmentsPaymentsAndTheLock() {
        // The 1500 goes to the unpaid instalments of 1000, earliest due date first. The first gets
        // 1000, the second gets 500 and the third gets nothing, which gives the paid, partial, due
        // order checked below.
        shop.registerWithPlan().pay(1500.0)
        shop.lock("Pay the overdue instalment")
        assertTrue(shop.refresh() is NetworkResult.Success)
        val state = repo.state.value
        assertEquals(listOf("paid", "partial", "due"), state.installments.map { it.status })
        assertEquals(1500.0, state.payments.single().amount, 0.0)
        assertEquals("Pay the overdue instalment", state.message)
        assertTrue(state.isEffectivelyLocked)
        assertTrue(repo.isEffectivelyLocked())
        assertEquals(listOf("com.android.dialer", "com.google.android.apps.messaging", "com.android.contacts",
            "com.bKash.customerapp", "com.konasl.nagad"), repo.allowedPackageNames)
    }

    @Test fun failedRefreshKeepsTheLockAndRecordsTheError() {
        shop.registerWithPlan().lock()
        shop.refresh()
        // With the server stopped, this second refresh cannot connect. What the first refresh
        // stored, the lock and three instalments, must survive it.
        shop.server.stop()
        val failed = shop.refresh() as NetworkResult.Error
        assertTrue(failed.isNetworkError)
        assertTrue(repo.isEffectivelyLocked())
        assertEquals(3, repo.state.value.installments.size)
        assertEquals(failed.message, repo.state.value.lastSyncError)
    }

    @Test fun successfulRefreshClearsTheLastError() {
        shop.registerWithPlan()
        // Pointing the repository at an address other than the fixture's server is expected to
        // make this refresh fail. A null PIN keeps the saved one.
        repo.saveShopConfig("http://127.0.0.1:1", null)
        shop.refresh()
        assertNotNull(repo.state.value.lastSyncError)
        repo.saveShopConfig(shop.server.baseUrl, null)
        shop.refresh()
        assertNull(repo.state.value.lastSyncError)
    }

    @Test fun shopPinIsSavedKeptAndVerified() {
        // Before any PIN is saved, not even an empty entry verifies.
        assertFalse(repo.verifyShopPin(""))
        repo.saveShopConfig("http://shop.local", "4321")
        assertTrue(repo.state.value.hasShopPin)
        // A null PIN changes only the URL and keeps 4321, while a non-null PIN replaces the old
        // one.
        repo.saveShopConfig("http://shop2.local", null)
        assertEquals("http://shop2.local", repo.state.value.serverUrl)
        assertTrue(repo.verifyShopPin("4321"))
        assertFalse(repo.verifyShopPin("1234"))
        repo.saveShopConfig("http://shop2.local", "9999")
        assertTrue(repo.verifyShopPin("9999"))
    }

    // Instrumented, the repository reads Robolectric's clock, which the test moves on.
    @Config(instrumentedPackages = ["com.dortera.pixelpayclient.data"])
    @Test fun serviceModeUnlocksForItsMinutesOnly() {
        shop.registerWithPlan().lock()
        shop.refresh()
        repo.setServiceUnlockMinutes(30)
        assertFalse(repo.isEffectivelyLocked())
        assertTrue(repo.state.value.isServiceUnlocked)
        assertFalse(repo.state.value.isEffectivelyLocked)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        assertTrue(repo.isEffectivelyLocked())
    }
}
