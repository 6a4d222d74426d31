/*
 * Carries a device's lock state, amount due, installment schedule, payment history and customer
 * details as one kotlinx-serialized object.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to an unlocked device with no dues and empty
 * lists.
 */
@Serializable
data class DeviceStatusResponse(
    val locked: Boolean = false,
    val dueAmount: Double = 0.0,
    val dueDate: String? = null,
    val message: String = "",
    val shopName: String = "Pixel Pay Shop",
    val supportNumber: String = "",
    val allowedApps: List<AllowedAppInfo> = emptyList(),
    val installments: List<EmiInstallment> = emptyList(),
    val payments: List<PaymentRecord> = emptyList(),
    val customerName: String = "",
    val phone: String = "",
    val model: String = "",
    val totalPrice: Double = 0.0,
    val downPayment: Double = 0.0,
)
