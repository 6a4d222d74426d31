package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

/** A single EMI schedule installment */
@Serializable
data class EmiInstallment(
    val number:     Int,
    val dueDate:    String,
    val amount:     Double,
    val paidAmount: Double  = 0.0,
    val status:     String  = "due",
    val paidDate:   String? = null
)
