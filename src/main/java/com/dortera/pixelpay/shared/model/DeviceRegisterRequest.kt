/*
 * Serializable device registration payload. None of its five string fields has a default, so
 * decoding fails unless each one is present.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterRequest(
    val deviceId: String,
    val pairingCode: String,
    val customerName: String,
    val phone: String,
    val model: String
)
