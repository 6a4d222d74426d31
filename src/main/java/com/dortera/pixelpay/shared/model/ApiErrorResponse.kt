/*
 * Serializable error body; both fields default to empty strings when missing.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val error: String = "",
    val message: String = ""
)
