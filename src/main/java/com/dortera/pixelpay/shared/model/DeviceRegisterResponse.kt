/*
 * Holds a kotlinx.serialization payload with a required token plus lock state, amount due, shop
 * contact details, and lists of allowed apps, installments and payments.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field except token has a default, so decoding fills in absent keys, while input without
 * token fails.
 */
@Serializable
data class DeviceRegisterResponse(
    val token: String,
    val locked: Boolean = false,
    val dueAmount: Double = 0.0,
    val dueDate: String? = null,
    val shopName: String = "Pixel Pay Shop",
    val supportNumber: String = "",
    val message: String = "",
    val allowedApps: List<AllowedAppInfo> = emptyList(),
    val installments: List<EmiInstallment> = emptyList(),
    val payments: List<PaymentRecord> = emptyList()
)
