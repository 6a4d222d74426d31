/*
 * Renders a client identity header: a round shop logo, the customer's name, phone and model, the
 * device ID, and a device-owner status row. All data is read from ClientLocalState and
 * isDeviceOwner; the only write is setting showShopDialog to true from a long press on the logo.
 * The caller owns that state and reads it to open the dialog. As a ColumnScope extension, it must
 * be called inside a Column, where its rows stack vertically.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortera.pixelpay.shared.theme.PixelPayColors
import com.dortera.pixelpayclient.data.ClientLocalState

@Composable
internal fun ColumnScope.ClientHomeScreenCard(
    state: ClientLocalState,
    showShopDialog: MutableState<Boolean>,
    isDeviceOwner: Boolean
) {
    // The remembered lambda keeps one instance across recompositions, so the long-press modifier
    // gets the same callback each time; it only flips showShopDialog to true and never resets it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Holding the shop logo for five seconds opens the shop dialog
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(PixelPayColors.VioletSoft)
                .fiveSecondLongPress(remember { { showShopDialog.value = true } }),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Rounded.PhoneAndroid,
                contentDescription = "Shop Logo",
                tint = PixelPayColors.VioletPrimary
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = state.customerName.ifBlank { "Customer" },
                color = PixelPayColors.TextPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "${state.phone} • ${state.model}",
                color = PixelPayColors.TextMuted,
                fontSize = 13.sp
            )
        }
    }

    Spacer(Modifier.height(14.dp))
    // The monospace font keeps the ID's characters evenly spaced for reading back.
    Text(
        text = "Device ID: ${state.deviceId}",
        color = PixelPayColors.VioletDeep,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace
    )
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Rounded.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (isDeviceOwner) PixelPayColors.SuccessGreen else PixelPayColors.WarningAmber
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = if (isDeviceOwner) "Device Owner সুরক্ষা সক্রিয়" else "Device Owner সক্রিয় নয়",
            color = PixelPayColors.TextMuted,
            fontSize = 12.sp
        )
    }
}
