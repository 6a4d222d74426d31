/*
 * Bundles the colors, status text and icon used to style one installment row.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class InstallmentRowStyle(
    val bg: Color,
    val tint: Color,
    val statusBn: String,
    val icon: ImageVector,
)
