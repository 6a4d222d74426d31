/*
 * Serializable request pairing the current and new passwords; neither field has a default, so both
 * are required.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
