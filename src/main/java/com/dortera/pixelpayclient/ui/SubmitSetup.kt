/*
 * Registers the device with the setup form's four current values, then clears loading and either
 * calls the success callback or shows the error message.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.runtime.MutableState
import com.dortera.pixelpay.shared.network.NetworkResult

suspend fun submitSetup(
    onRegisterDevice: suspend (pairingCode: String, customerName: String, phone: String, model: String) -> NetworkResult<*>,
    onRegisteredSuccess: () -> Unit,
    pairingCode: MutableState<String>,
    customerName: MutableState<String>,
    phone: MutableState<String>,
    model: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    // Values are read once here, so edits made while the request runs are not sent.
    val result = onRegisterDevice(
        pairingCode.value,
        customerName.value,
        phone.value,
        model.value
    )
    when (result) {
        is NetworkResult.Success -> {
            isLoading.value = false
            // Runs after isLoading is already false.
            onRegisteredSuccess()
        }
        is NetworkResult.Error -> {
            isLoading.value = false
            errorMsg.value = result.message
        }
    }
}
