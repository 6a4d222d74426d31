/*
 * Serializable payment entry; method and note have defaults, so decoding succeeds without them.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRecord(
    val id: String,
    val amount: Double,
    val date: String,
    val method: String = "Cash",
    val note: String = ""
)
