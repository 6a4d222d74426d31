/*
 * Serializable reply holding a success flag and message, with both defaulting when absent from the
 * input.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable data class GenericSuccessResponse(val ok: Boolean = true, val message: String = "")
