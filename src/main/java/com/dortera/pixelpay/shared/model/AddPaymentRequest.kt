/*
 * Serializable body for one payment recorded against a device; the note may be omitted.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AddPaymentRequest(
    val deviceId: String,
    val amount: Double,
    val date: String,
    val method: String,
    val note: String = ""
)
