/*
 * Holds one recent payment record for kotlinx.serialization, keeping the date and payment method
 * as plain strings and the amount as a Double.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RecentPaymentItem(
    val deviceId: String,
    val customerName: String,
    val phone: String,
    val amount: Double,
    val date: String,
    val method: String
)
