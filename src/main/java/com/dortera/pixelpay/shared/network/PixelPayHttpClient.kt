/*
 * Sends JSON requests over HTTP and turns every outcome into a NetworkResult instead of throwing.
 * The get, post and delete methods all delegate to executeRequest. It normalizes the base URL,
 * attaches the optional tokens, runs the blocking OkHttp call on the IO dispatcher, and then maps
 * the status code and body to Success or Error. One shared Json instance encodes POST bodies and
 * decodes both success and error payloads. Transport failures and parsing failures become Error
 * values.
 */
package com.dortera.pixelpay.shared.network

import com.dortera.pixelpay.shared.model.ApiErrorResponse
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PixelPayHttpClient {

    /**
     * Unknown response fields are ignored, default-valued properties are still written into
     * request bodies, and invalid or null inputs for non-null fields fall back to their defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    /**
     * When a timeout expires, the call throws SocketTimeoutException, which executeRequest reports
     * as a network error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun normalizeBaseUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) return trimmed
        return if (trimmed.isNotEmpty()) "https://$trimmed" else ""
    }

    suspend fun <T> get(
        baseUrl: String,
        path: String,
        deserializer: KSerializer<T>,
        deviceToken: String? = null,
        adminToken: String? = null
    ): NetworkResult<T> = executeRequest(baseUrl, path, "GET", null, deserializer, deviceToken = deviceToken, adminToken = adminToken)

    suspend fun <Req, Res> post(
        baseUrl: String,
        path: String,
        body: Req,
        serializer: KSerializer<Req>,
        deserializer: KSerializer<Res>,
        deviceToken: String? = null,
        adminToken: String? = null
    ): NetworkResult<Res> {
        // Encoding runs before the try block in executeRequest, so a serialization failure here
        // propagates to the caller rather than becoming an Error.
        val bodyJson = json.encodeToString(serializer, body)
        return executeRequest(baseUrl, path, "POST", bodyJson, deserializer, deviceToken = deviceToken, adminToken = adminToken)
    }

    /**
     * Only an admin token can be sent here, because deviceToken is always passed as null.
     */
    suspend fun <Res> delete(
        baseUrl: String,
        path: String,
        deserializer: KSerializer<Res>,
        adminToken: String? = null
    ): NetworkResult<Res> = executeRequest(baseUrl, path, "DELETE", null, deserializer, null, adminToken)

    /**
     * The body runs inside withContext(Dispatchers.IO) because OkHttp's execute() blocks the
     * calling thread.
     */
    private suspend fun <T> executeRequest(
        baseUrl: String,
        path: String,
        method: String,
        bodyJson: String?,
        deserializer: KSerializer<T>,
        deviceToken: String? = null,
        adminToken: String? = null
    ): NetworkResult<T> = withContext(Dispatchers.IO) {
        val cleanBase = normalizeBaseUrl(baseUrl)
        if (cleanBase.isBlank()) {
            return@withContext NetworkResult.Error("সার্ভার URL সেট করা হয়নি")
        }

        // The path is concatenated as-is, so it must supply its own leading slash.
        val url = cleanBase + path
        // A malformed URL makes url() throw IllegalArgumentException, which is returned as an
        // Error instead.
        val requestBuilder = try {
            Request.Builder().url(url)
        } catch (e: IllegalArgumentException) {
            return@withContext NetworkResult.Error("সঠিক সার্ভার URL দিন")
        }

        // Null or blank tokens are simply left off the request.
        if (!deviceToken.isNullOrBlank()) {
            requestBuilder.header("X-Device-Token", deviceToken)
        }
        if (!adminToken.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $adminToken")
        }

        // A POST without a body sends "{}", and any method other than POST or DELETE is sent as a
        // GET.
        when (method) {
            "POST" -> requestBuilder.post((bodyJson ?: "{}").toRequestBody(jsonMediaType))
            "DELETE" -> requestBuilder.delete()
            else -> requestBuilder.get()
        }

        try {
            // use closes the response and returns the result built inside it.
            client.newCall(requestBuilder.build()).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // If the body does not match the deserializer, this throws and the final catch
                    // turns it into a non-network Error.
                    val data = json.decodeFromString(deserializer, rawBody)
                    NetworkResult.Success(data)
                } else {
                    // The server's message field is preferred and its error field is the fallback.
                    // An unparseable body gives "", which selects the per-status default.
                    val serverMsg = runCatching {
                        json.decodeFromString(ApiErrorResponse.serializer(), rawBody)
                            .let { err -> err.message.ifBlank { err.error } }
                    }.getOrNull().orEmpty()
                    // For example, a 500 response with a plain-text body produces the default
                    // message containing "(500)".
                    val friendly = when (response.code) {
                        401 -> serverMsg.ifBlank { "অনুমতি নেই বা পাসওয়ার্ড ভুল" }
                        403 -> serverMsg.ifBlank { "অ্যাক্সেস অনুমোদিত নয়" }
                        404 -> serverMsg.ifBlank { "তথ্য পাওয়া যায়নি" }
                        429 -> serverMsg.ifBlank { "অনেকবার চেষ্টা করা হয়েছে, কিছুক্ষণ পর চেষ্টা করুন" }
                        else -> serverMsg.ifBlank { "সার্ভার ত্রুটি (${response.code})" }
                    }
                    NetworkResult.Error(friendly, response.code, isNetworkError = false)
                }
            }
        } catch (e: UnknownHostException) {
            NetworkResult.Error("Network connection failed — সার্ভারের সাথে সংযোগ হচ্ছে না", isNetworkError = true)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Network connection failed — সার্ভার থেকে সাড়া পেতে দেরি হচ্ছে", isNetworkError = true)
        } catch (e: IOException) {
            NetworkResult.Error("Network connection failed — ইন্টারনেট সংযোগ পরীক্ষা করুন", isNetworkError = true)
        } catch (e: Exception) {
            NetworkResult.Error("তথ্য প্রক্রিয়াকরণে সমস্যা হয়েছে: ${e.localizedMessage ?: "অজানা ত্রুটি"}")
        }
    }
}
