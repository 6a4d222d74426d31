/*
 * Keeps the client's state in the app's SharedPreferences (lists as JSON) and publishes it as a
 * StateFlow. It registers the device and refreshes its status from the shop's server through
 * PixelPayHttpClient, and holds the shop settings: server URL, shop PIN and service mode.
 */
package com.dortera.pixelpayclient.data

import android.content.Context
import com.dortera.pixelpay.shared.model.AllowedAppInfo
import com.dortera.pixelpay.shared.model.DeviceRegisterRequest
import com.dortera.pixelpay.shared.model.DeviceRegisterResponse
import com.dortera.pixelpay.shared.model.DeviceStatusResponse
import com.dortera.pixelpay.shared.model.EmiInstallment
import com.dortera.pixelpay.shared.model.PaymentRecord
import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpay.shared.network.PixelPayHttpClient
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * Every change is written to SharedPreferences first, and publish() then reloads the whole state
 * from there. As a result, state is always rebuilt from what is stored and never patched in place.
 * The json instance used for the stored lists is the HTTP client's own.
 */
class ClientRepository(context: Context, private val http: PixelPayHttpClient = PixelPayHttpClient()) {
    private val prefs = context.getSharedPreferences("pixelpay_client", Context.MODE_PRIVATE)
    private val json = http.json

    /**
     * load() runs during construction, so the very first repository creates and stores a device ID
     * if none exists yet.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<ClientLocalState> = _state.asStateFlow()

    /**
     * Derived from the current snapshot as plain package names, the form
     * DeviceOwnerManager.applyLockRestrictions takes. The list is empty until a status with
     * allowed apps has been stored.
     */
    val allowedPackageNames: List<String> get() = state.value.allowedApps.map { it.packageName }

    /** Read fresh, so a service-mode window that has ended counts as locked again. */
    fun isEffectivelyLocked(): Boolean =
        prefs.getBoolean(KEY_LOCKED, false) && System.currentTimeMillis() >= prefs.getLong(KEY_SERVICE_UNTIL, 0L)

    /** A null PIN keeps the current one. */
    fun saveShopConfig(serverUrl: String, shopPin: String?) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // load() inside publish() already sees the new values.
        val editor = prefs.edit().putString(KEY_SERVER_URL, serverUrl)
        if (shopPin != null) editor.putString(KEY_SHOP_PIN, shopPin)
        editor.apply()
        publish()
    }

    /**
     * With no PIN stored, every attempt fails.
     */
    fun verifyShopPin(pin: String): Boolean {
        val stored = prefs.getString(KEY_SHOP_PIN, null)
        return stored != null && stored == pin
    }

    fun setServiceUnlockMinutes(minutes: Int) {
        // The multiply by 60_000L widens minutes to Long, so large values do not overflow Int; 30
        // gives now + 1,800,000 ms. Zero or a negative value puts the end at or before now, which
        // ends service mode at once.
        prefs.edit().putLong(KEY_SERVICE_UNTIL, System.currentTimeMillis() + minutes * 60_000L).apply()
        publish()
    }

    /**
     * Posts the stored device ID and the pairing details to the stored server URL. A blank URL
     * comes back as an Error from the HTTP client, as SharedCodeTest checks. On an error nothing
     * is stored and the result is only returned.
     */
    suspend fun registerDevice(
        pairingCode: String,
        customerName: String,
        phone: String,
        model: String
    ): NetworkResult<DeviceRegisterResponse> {
        val current = state.value
        val result = http.post(
            current.serverUrl, "/api/device/register",
            DeviceRegisterRequest(current.deviceId, pairingCode, customerName, phone, model),
            DeviceRegisterRequest.serializer(), DeviceRegisterResponse.serializer()
        )
        if (result is NetworkResult.Success) {
            val r = result.data
            // One editor holds the token, the customer fields and the full status, and it clears
            // the sync error, so all of them land in a single apply. The token's presence is what
            // load() reports as isRegistered.
            prefs.edit()
                .putString(KEY_TOKEN, r.token)
                .putString(KEY_CUSTOMER, customerName)
                .putString(KEY_PHONE, phone)
                .putString(KEY_MODEL, model)
                .also { storeStatus(it, r.locked, r.dueAmount, r.dueDate, r.shopName, r.supportNumber, r.message, r.allowedApps, r.installments, r.payments) }
                .remove(KEY_SYNC_ERROR)
                .apply()
            publish()
        }
        return result
    }

    /** The server always answers with the full status, so forceFullSync asks nothing more of it. */
    suspend fun refreshStatus(forceFullSync: Boolean): NetworkResult<DeviceStatusResponse> {
        // The token is read from preferences rather than from state, because ClientLocalState only
        // records whether one exists; before registration it is null.
        val result = http.get(
            state.value.serverUrl, "/api/device/status", DeviceStatusResponse.serializer(),
            deviceToken = prefs.getString(KEY_TOKEN, null)
        )
        val editor = prefs.edit()
        when (result) {
            is NetworkResult.Success -> {
                val s = result.data
                storeStatus(editor, s.locked, s.dueAmount, s.dueDate, s.shopName, s.supportNumber, s.message, s.allowedApps, s.installments, s.payments)
                // Blank identity fields from the server do not overwrite the values stored at
                // registration.
                if (s.customerName.isNotBlank()) editor.putString(KEY_CUSTOMER, s.customerName)
                if (s.phone.isNotBlank()) editor.putString(KEY_PHONE, s.phone)
                if (s.model.isNotBlank()) editor.putString(KEY_MODEL, s.model)
                editor.remove(KEY_SYNC_ERROR)
            }
            // The last known status stays, so a failed refresh never unlocks.
            is NetworkResult.Error -> editor.putString(KEY_SYNC_ERROR, result.message)
        }
        // Both outcomes apply the editor and republish. An error therefore shows up as
        // lastSyncError while the lock and due fields keep their last stored values.
        editor.apply()
        publish()
        return result
    }

    private fun storeStatus(
        editor: android.content.SharedPreferences.Editor,
        locked: Boolean, dueAmount: Double, dueDate: String?, shopName: String, supportNumber: String, message: String,
        allowedApps: List<AllowedAppInfo>, installments: List<EmiInstallment>, payments: List<PaymentRecord>
    ) {
        editor.putBoolean(KEY_LOCKED, locked)
            .putString(KEY_DUE_AMOUNT, dueAmount.toString())
            .putString(KEY_DUE_DATE, dueDate)
            .putString(KEY_SHOP_NAME, shopName)
            .putString(KEY_SUPPORT, supportNumber)
            .putString(KEY_MESSAGE, message)
            .putString(KEY_APPS, json.encodeToString(ListSerializer(AllowedAppInfo.serializer()), allowedApps))
            .putString(KEY_INSTALLMENTS, json.encodeToString(ListSerializer(EmiInstallment.serializer()), installments))
            .putString(KEY_PAYMENTS, json.encodeToString(ListSerializer(PaymentRecord.serializer()), payments))
    }

    private fun publish() {
        // StateFlow emits only when the new snapshot differs by equals from the current one, so a
        // publish that changes nothing is not seen by collectors.
        _state.value = load()
    }

    private fun load(): ClientLocalState {
        // The first load creates and stores a random UUID and later loads reuse it, so the device
        // ID stays fixed as long as the app's preferences are kept.
        val deviceId = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
        // Service mode is judged against the clock only at load time, so state does not change by
        // itself when the window ends. isEffectivelyLocked() re-reads the clock for callers that
        // poll. For example, with the end set to now + 60,000 ms, a snapshot taken in that minute
        // keeps saying unlocked until the next publish.
        val serviceUnlocked = System.currentTimeMillis() < prefs.getLong(KEY_SERVICE_UNTIL, 0L)
        return ClientLocalState(
            deviceId = deviceId,
            serverUrl = prefs.getString(KEY_SERVER_URL, "").orEmpty(),
            hasShopPin = prefs.getString(KEY_SHOP_PIN, null) != null,
            customerName = prefs.getString(KEY_CUSTOMER, "").orEmpty(),
            phone = prefs.getString(KEY_PHONE, "").orEmpty(),
            model = prefs.getString(KEY_MODEL, "").orEmpty(),
            isRegistered = prefs.getString(KEY_TOKEN, null) != null,
            shopName = prefs.getString(KEY_SHOP_NAME, null) ?: "Pixel Pay Shop",
            supportNumber = prefs.getString(KEY_SUPPORT, "").orEmpty(),
            message = prefs.getString(KEY_MESSAGE, "").orEmpty(),
            dueAmount = prefs.getString(KEY_DUE_AMOUNT, null)?.toDoubleOrNull() ?: 0.0,
            dueDate = prefs.getString(KEY_DUE_DATE, null),
            allowedApps = decodeList(KEY_APPS, AllowedAppInfo.serializer()),
            installments = decodeList(KEY_INSTALLMENTS, EmiInstallment.serializer()),
            payments = decodeList(KEY_PAYMENTS, PaymentRecord.serializer()),
            lastSyncError = prefs.getString(KEY_SYNC_ERROR, null),
            isServiceUnlocked = serviceUnlocked,
            isEffectivelyLocked = prefs.getBoolean(KEY_LOCKED, false) && !serviceUnlocked
        )
    }

    /**
     * A missing key gives an empty list. Stored text that does not decode makes decodeFromString
     * throw, and the exception reaches load() and its callers.
     */
    private fun <T> decodeList(key: String, serializer: kotlinx.serialization.KSerializer<T>): List<T> =
        prefs.getString(key, null)?.let { json.decodeFromString(ListSerializer(serializer), it) } ?: emptyList()

    /**
     * Preference key names; renaming one leaves the value stored under the old name unread.
     */
    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_SHOP_PIN = "shop_pin"
        const val KEY_TOKEN = "device_token"
        const val KEY_CUSTOMER = "customer_name"
        const val KEY_PHONE = "phone"
        const val KEY_MODEL = "model"
        const val KEY_LOCKED = "locked"
        const val KEY_DUE_AMOUNT = "due_amount"
        const val KEY_DUE_DATE = "due_date"
        const val KEY_SHOP_NAME = "shop_name"
        const val KEY_SUPPORT = "support_number"
        const val KEY_MESSAGE = "message"
        const val KEY_APPS = "allowed_apps"
        const val KEY_INSTALLMENTS = "installments"
        const val KEY_PAYMENTS = "payments"
        const val KEY_SYNC_ERROR = "last_sync_error"
        const val KEY_SERVICE_UNTIL = "service_unlock_until"
    }
}
