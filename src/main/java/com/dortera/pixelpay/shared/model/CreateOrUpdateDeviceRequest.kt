/*
 * Holds one device sale and its installment schedule, sent whole to create or update that device's
 * record.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing address becomes an empty string, while any other missing field fails
 * decoding.
 */
@Serializable
data class CreateOrUpdateDeviceRequest(
    val deviceId: String,
    val customerName: String,
    val phone: String,
    val address: String = "",
    val model: String,
    val totalPrice: Double,
    val downPayment: Double,
    val installmentCount: Int,
    val intervalDays: Int,
    val installmentAmount: Double,
    val startDate: String,
    val graceDays: Int,
    val autoLock: Boolean,
    val installments: List<EmiInstallment>
)
