/*
 * Provides a five-second press-and-hold gesture and a PIN-gated shop admin dialog. The dialog runs
 * in two stages: when a PIN already exists, the typed PIN must pass verifyPin before the settings
 * form appears, and with no PIN the form opens directly. The form edits the server URL and an
 * optional new PIN, then validates them before calling onSaveConfig. With an existing PIN it also
 * offers service unlock and Device Owner removal, and removal goes through a separate confirmation
 * dialog. All state is held in remembered locals, and every final action calls onDismiss after its
 * own callback.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.withTimeoutOrNull

import com.dortera.pixelpay.shared.theme.PixelPayColors

/**
 * The pointer input is keyed on Unit, so the gesture coroutine starts once and keeps using the
 * onTriggered lambda captured at that time across recompositions.
 */
fun Modifier.fiveSecondLongPress(onTriggered: () -> Unit): Modifier = this.pointerInput(Unit) {
    // tryAwaitRelease finishes early when the finger lifts or the gesture is cancelled, which
    // gives a non-null result and no trigger. For example, lifting at 3 s does nothing, while
    // holding through 5 s times out to null and fires onTriggered while the finger is still down.
    detectTapGestures(
        onPress = {
            // Fires only when the finger is still held down after five seconds.
            val released = withTimeoutOrNull(5_000L) { tryAwaitRelease() }
            if (released == null) onTriggered()
        },
    )
}

/**
 * verifyPin is called synchronously from the button click. onSaveConfig receives the URL and PIN
 * exactly as typed, without trimming, or null in place of a blank PIN.
 */
@Composable
fun HiddenShopConfigDialog(
    initialServerUrl: String,
    hasExistingPin: Boolean,
    verifyPin: (String) -> Boolean,
    onSaveConfig: (String, String?) -> Unit,
    onServiceUnlock: () -> Unit,
    onRemoveDeviceOwner: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Without an existing PIN there is nothing to verify, so settings open directly.
    var verified by remember { mutableStateOf(!hasExistingPin) }
    // Holds the typed PIN for the verification stage only, and its error is cleared on every
    // keystroke.
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }

    var serverUrl by remember { mutableStateOf(initialServerUrl) }
    var newPin by remember { mutableStateOf("") }
    // Validation message for the settings form, cleared whenever either field is edited.
    var formError by remember { mutableStateOf<String?>(null) }
    // While true, the confirmation dialog replaces the main dialog entirely.
    var confirmRemoveOwner by remember { mutableStateOf(false) }

    // Because the state above lives in this composable, cancelling the confirmation returns to the
    // settings form with the typed URL and PIN intact.
    if (confirmRemoveOwner) {
        AlertDialog(
            onDismissRequest = { confirmRemoveOwner = false },
            title = { Text("Device Owner সরাবেন?", fontWeight = FontWeight.Bold) },
            text = { Text("এরপর নোটিফিকেশন অ্যাক্সেস এবং ব্যাকগ্রাউন্ড EMI অনুমতিও বন্ধ হয়ে যাবে।") },
            confirmButton = {
                Button({ confirmRemoveOwner = false; onRemoveDeviceOwner(); onDismiss() }, colors = ButtonDefaults.buttonColors(containerColor = PixelPayColors.DangerRed)) { Text("DPC সরান") }
            },
            dismissButton = { TextButton({ confirmRemoveOwner = false }) { Text("বাতিল") } },
            shape = RoundedCornerShape(24.dp),
        )
        // The early return keeps the main dialog from composing underneath, so the two dialogs
        // never stack.
        return
    }

    // Dismissing from outside closes everything at either stage without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (verified) "Shop Admin Settings" else "Shop PIN প্রয়োজন",
                color = PixelPayColors.TextPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The title and body both switch on verified, and the confirm button below
                // switches the same way.
                if (!verified) {
                    Text(
                        "সার্ভার সেটিংস ও সার্ভিস আনলকের জন্য দোকানের PIN দিন।",
                        color = PixelPayColors.TextMuted,
                        fontSize = 13.sp,
                    )
                    // The NumberPassword keyboard only suggests digits and the value is not
                    // filtered, so verifyPin receives whatever text was entered.
                    OutlinedTextField(
                        value = pinInput,
                        onValueChange = { pinInput = it; pinError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Shop PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    pinError?.let { Text(it, color = PixelPayColors.DangerRed, fontSize = 12.sp) }
                } else {
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = {
                            serverUrl = it
                            formError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("PixelPay Server URL") },
                        placeholder = { Text("https://server.example") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = newPin,
                        onValueChange = {
                            newPin = it
                            formError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (hasExistingPin) "নতুন PIN (খালি রাখলে পরিবর্তন হবে না)" else "নতুন Shop PIN (৪+ সংখ্যা)") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    formError?.let { Text(it, color = PixelPayColors.DangerRed, fontSize = 12.sp) }

                    // These actions appear only when a PIN existed, so reaching them always
                    // requires a successful verifyPin first.
                    if (hasExistingPin) {
                        Spacer(Modifier.height(4.dp))
                        OutlinedButton(
                            onClick = {
                                onServiceUnlock()
                                onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text("সার্ভিস আনলক করুন")
                        }
                        // This only raises the flag, and the removal callback runs from the
                        // confirmation dialog.
                        OutlinedButton(
                            onClick = { confirmRemoveOwner = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = PixelPayColors.DangerRed,
                            ),
                        ) {
                            Text("Device Owner সরান")
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (!verified) {
                // A wrong PIN keeps pinInput and shows the error. A correct one sets verified,
                // which recomposes the dialog into the settings form.
                Button(
                    onClick = {
                        if (verifyPin(pinInput)) verified = true
                        else pinError = "PIN সঠিক নয়"
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = PixelPayColors.VioletPrimary),
                ) { Text("যাচাই") }
            } else {
                // Checks run in order and the first failure wins, so a blank URL is reported
                // before any PIN problem.
                Button(
                    onClick = {
                        when {
                            // isBlank also rejects whitespace-only input such as "   ".
                            serverUrl.isBlank() -> formError = "সার্ভার URL লিখুন"
                            // The length check applies only on first setup. For example, "12 "
                            // trims to length 2 and is rejected, while "1234" passes. With an
                            // existing PIN, a short non-blank value like "12" is not rejected
                            // here.
                            !hasExistingPin && newPin.trim().length < 4 -> formError = "কমপক্ষে ৪ সংখ্যার Shop PIN দিন"
                            else -> {
                                // A blank PIN means "keep the current PIN".
                                onSaveConfig(serverUrl, newPin.ifBlank { null })
                                // Closing after saving means the form state is discarded, and
                                // reopening starts again from initialServerUrl.
                                onDismiss()
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = PixelPayColors.VioletPrimary),
                ) { Text("সংরক্ষণ") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("বাতিল") }
        },
        shape = RoundedCornerShape(24.dp),
    )
}
