/*
 * Represents one call's outcome: either decoded data, or an error with its message, HTTP code and
 * network-failure flag.
 */
package com.dortera.pixelpay.shared.network

sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Error(
        val message: String,
        val code: Int = -1,
        val isNetworkError: Boolean = false
    ) : NetworkResult<Nothing>()
}
