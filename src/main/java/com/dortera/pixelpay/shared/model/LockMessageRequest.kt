/*
 * Serializable request that pairs a device ID with message text.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LockMessageRequest(
    val deviceId: String,
    val message: String
)
