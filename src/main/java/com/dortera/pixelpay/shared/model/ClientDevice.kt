/*
 * Holds one device's customer details, installment plan settings, lock state and timestamps, along
 * with its installment and payment lists, as one immutable serializable record.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

/**
 * Only deviceId, customerName and phone lack defaults, so decoding fails when any of them is
 * absent; every other missing field takes the default shown, such as six installments thirty days
 * apart.
 */
@Serializable
data class ClientDevice(
    val deviceId: String,
    val customerName: String,
    val phone: String,
    val address: String = "",
    val model: String = "",
    val totalPrice: Double = 0.0,
    val downPayment: Double = 0.0,
    val installmentCount: Int = 6,
    val intervalDays: Int = 30,
    val installmentAmount: Double = 0.0,
    val startDate: String = "",
    val graceDays: Int = 3,
    val autoLock: Boolean = true,
    val locked: Boolean = false,
    val dueAmount: Double = 0.0,
    val dueDate: String? = null,
    val lockMessage: String = "",
    val lastSeen: Long = 0L,
    val registeredAt: Long = 0L,
    val planConfigured: Boolean = false,
    val installments: List<EmiInstallment> = emptyList(),
    val payments: List<PaymentRecord> = emptyList()
)
