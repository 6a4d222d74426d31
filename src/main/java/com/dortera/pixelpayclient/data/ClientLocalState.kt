/*
 * One immutable snapshot of what the client's screens show: the device, the shop settings, the
 * customer, and the last status the server sent.
 */
package com.dortera.pixelpayclient.data

import com.dortera.pixelpay.shared.model.AllowedAppInfo
import com.dortera.pixelpay.shared.model.EmiInstallment
import com.dortera.pixelpay.shared.model.PaymentRecord

data class ClientLocalState(
    val deviceId: String = "",
    val serverUrl: String = "",
    val hasShopPin: Boolean = false,
    val customerName: String = "",
    val phone: String = "",
    val model: String = "",
    val isRegistered: Boolean = false,
    val shopName: String = "Pixel Pay Shop",
    val supportNumber: String = "",
    val message: String = "",
    val dueAmount: Double = 0.0,
    val dueDate: String? = null,
    val allowedApps: List<AllowedAppInfo> = emptyList(),
    val installments: List<EmiInstallment> = emptyList(),
    val payments: List<PaymentRecord> = emptyList(),
    val lastSyncError: String? = null,
    val isServiceUnlocked: Boolean = false,
    // Locked by the server and not in service mode.
    val isEffectivelyLocked: Boolean = false
)
