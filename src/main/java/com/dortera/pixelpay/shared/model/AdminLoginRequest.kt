/*
 * Serializable body carrying only the password for an admin login.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminLoginRequest(val password: String)
