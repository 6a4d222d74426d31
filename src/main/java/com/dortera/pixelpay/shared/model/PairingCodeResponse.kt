/*
 * Serializable pairing code together with its expiry time, held as a Long.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingCodeResponse(
    val code: String,
    val expiresAt: Long
)
