/*
 * Carries an admin dashboard snapshot: total receivable, client and status counts, today-due and
 * overdue devices, and recent payments.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills any missing key with zero or an empty list.
 */
@Serializable
data class AdminSummaryResponse(
    val totalReceivable: Double = 0.0,
    val totalClients: Int = 0,
    val todayDueCount: Int = 0,
    val overdueCount: Int = 0,
    val lockedCount: Int = 0,
    val pendingApprovalCount: Int = 0,
    val todayDueDevices: List<ClientDevice> = emptyList(),
    val overdueDevices: List<ClientDevice> = emptyList(),
    val recentPayments: List<RecentPaymentItem> = emptyList()
)
