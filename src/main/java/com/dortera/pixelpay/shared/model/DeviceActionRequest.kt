/*
 * Serializable payload naming a device for an action; an omitted message decodes as null.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceActionRequest(
    val deviceId: String,
    val message: String? = null
)
