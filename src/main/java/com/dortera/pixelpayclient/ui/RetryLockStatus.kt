/*
 * Retries the lock status request, clears refreshing, and records the message if it failed.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.runtime.MutableState
import com.dortera.pixelpay.shared.network.NetworkResult

suspend fun retryLockStatus(
    onRefreshStatus: suspend () -> NetworkResult<*>,
    refreshing: MutableState<Boolean>,
    networkError: MutableState<String>
) {
    val res = onRefreshStatus()
    refreshing.value = false
    // A success leaves networkError as it was.
    if (res is NetworkResult.Error) {
        networkError.value = res.message
    }
}
