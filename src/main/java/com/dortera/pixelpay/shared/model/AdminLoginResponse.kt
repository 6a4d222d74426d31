/*
 * Serializable admin login reply with a token; shop name and support number fall back to defaults
 * when absent.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminLoginResponse(
    val token: String,
    val shopName: String = "Pixel Pay Shop",
    val supportNumber: String = ""
)
