/*
 * Serializable payload for admin setup; shop name and support number are optional.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminSetupRequest(
    val setupSecret: String,
    val password: String,
    val shopName: String = "Pixel Pay Shop",
    val supportNumber: String = ""
)
