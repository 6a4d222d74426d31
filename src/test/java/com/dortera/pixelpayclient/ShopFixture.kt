/*
 * Plays the shop's part in tests. It starts a ShopServerStub on the loopback address and calls the
 * server's admin endpoints over HTTP, while the app side is the Robolectric application and its
 * repository. pay, lock and unlock send the deviceId that registration stores, so tests call
 * registerWithPlan before them.
 */
package com.dortera.pixelpayclient

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dortera.pixelpay.shared.model.AddPaymentRequest
import com.dortera.pixelpay.shared.model.CreateOrUpdateDeviceRequest
import com.dortera.pixelpay.shared.model.DeviceActionRequest
import com.dortera.pixelpay.shared.model.EmiInstallment
import com.dortera.pixelpay.shared.model.GenericSuccessResponse
import com.dortera.pixelpay.shared.model.PairingCodeResponse
import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpay.shared.network.PixelPayHttpClient
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import org.robolectric.Shadows.shadowOf
import stubs.ShopServerStub

/** The shop's side, driven by HTTP against the stand-in on 127.0.0.1, and the app as Robolectric creates it. */
class ShopFixture(supportNumber: String = "01711000000") {
    val server = ShopServerStub(shopName = "Test Shop", supportNumber = supportNumber).start()
    val app: PixelPayClientApp = ApplicationProvider.getApplicationContext()
    val repository get() = app.repository
    val deviceId get() = repository.state.value.deviceId
    private val http = PixelPayHttpClient()

    /**
     * Casts the result to Success, so an error response or a failed connection throws
     * ClassCastException and fails the calling test.
     */
    private fun <Req, Res> admin(path: String, body: Req, req: KSerializer<Req>, res: KSerializer<Res>): Res =
        (runBlocking { http.post(server.baseUrl, path, body, req, res) } as NetworkResult.Success).data

    fun pairingCode(): String =
        admin("/api/admin/pairing-code", GenericSuccessResponse(), GenericSuccessResponse.serializer(), PairingCodeResponse.serializer()).code

    /** Shop URL and PIN 1234 saved, registered, with three instalments of 1000 (the first 10 days overdue) set on the server. */
    fun registerWithPlan(): ShopFixture {
        repository.saveShopConfig(server.baseUrl, "1234")
        runBlocking { repository.registerDevice(pairingCode(), "Rahim Uddin", "01800000000", "Pixel 7") }
        val today = LocalDate.now()
        // Due dates are today plus 30 times n minus 40 days, that is today minus 10, today plus 20
        // and today plus 50. Only the first is overdue.
        val plan = (1..3).map { EmiInstallment(it, today.plusDays(30L * it - 40).toString(), 1000.0) }
        admin("/api/admin/devices", CreateOrUpdateDeviceRequest(deviceId, "Rahim Uddin", "01800000000", "", "Pixel 7",
            3500.0, 500.0, 3, 30, 1000.0, today.minusDays(40).toString(), 3, true, plan),
            CreateOrUpdateDeviceRequest.serializer(), GenericSuccessResponse.serializer())
        return this
    }

    /**
     * The server spreads the amount over unpaid instalments, earliest due date first, and records
     * it with today's date and method Cash.
     */
    fun pay(amount: Double) = admin("/api/admin/payments", AddPaymentRequest(deviceId, amount, LocalDate.now().toString(), "Cash"),
        AddPaymentRequest.serializer(), GenericSuccessResponse.serializer())

    fun lock(message: String = "Pay now") = admin("/api/admin/devices/lock", DeviceActionRequest(deviceId, message),
        DeviceActionRequest.serializer(), GenericSuccessResponse.serializer())

    fun unlock() = admin("/api/admin/devices/unlock", DeviceActionRequest(deviceId),
        DeviceActionRequest.serializer(), GenericSuccessResponse.serializer())

    /**
     * Blocks until the repository's refresh returns its NetworkResult.
     */
    fun refresh() = runBlocking { repository.refreshStatus(true) }

    /** The activity intents started since the last call. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
