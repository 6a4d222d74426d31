/*
 * Awaits a lock status refresh, ends the refreshing state, and shows any error message.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.runtime.MutableState
import com.dortera.pixelpay.shared.network.NetworkResult

suspend fun refreshLockStatus(
    onRefreshStatus: suspend () -> NetworkResult<*>,
    refreshing: MutableState<Boolean>,
    networkError: MutableState<String>
) {
    val res = onRefreshStatus()
    // Cleared on success and on error alike.
    refreshing.value = false
    if (res is NetworkResult.Error) {
        networkError.value = res.message
    }
}
