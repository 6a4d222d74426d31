/*
 * Serializable record naming one allowed app; category falls back to "utility" when absent.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AllowedAppInfo(
    val name: String,
    val packageName: String,
    val category: String = "utility"
)
