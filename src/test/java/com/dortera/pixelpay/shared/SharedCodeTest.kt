/*
 * Plain JVM tests of the shared code. Formatters is checked for grouping, fraction handling and
 * date fallbacks. PixelPayHttpClient runs against a local MockWebServer to fix how error bodies,
 * status codes, headers, a refused connection and bad URLs turn into NetworkResult values.
 */
package com.dortera.pixelpay.shared

import com.dortera.pixelpay.shared.model.GenericSuccessResponse
import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpay.shared.network.PixelPayHttpClient
import com.dortera.pixelpay.shared.util.Formatters
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedCodeTest {
    @Test fun formattersGroupTakaAndReadIsoDates() {
        assertEquals("৳12,500", Formatters.formatTaka(12500.0))
        assertEquals("৳1,250.50", Formatters.formatTaka(1250.5))
        assertEquals("05 Jan 2027", Formatters.formatShortDate("2027-01-05"))
        assertEquals("next week", Formatters.formatShortDate("next week"))
        assertEquals("", Formatters.formatShortDate(null))
        assertEquals(LocalDate.of(2027, 1, 5), Formatters.parseDateOrNull("2027-01-05"))
        // Month 13 does not parse, so the call gives null instead of throwing.
        assertNull(Formatters.parseDateOrNull("2027-13-05"))
        assertNull(Formatters.parseDateOrNull(null))
    }

    @Test fun httpClientTurnsEveryOutcomeIntoAResult() = runBlocking {
        val client = PixelPayHttpClient()
        val ser = GenericSuccessResponse.serializer()
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val base = server.url("/").toString()
            // With a JSON error body, its message field becomes the Error message and the HTTP
            // status becomes the code.
            server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"unauthorized","message":"Token unknown"}"""))
            assertEquals(NetworkResult.Error("Token unknown", 401), client.get(base, "/a", ser))
            // A body that is not JSON still gives an Error, and its message contains the status in
            // parentheses.
            server.enqueue(MockResponse().setResponseCode(500).setBody("Internal trouble"))
            val e500 = client.get(base, "/b", ser) as NetworkResult.Error
            assertTrue(e500.message.contains("(500)"))
            assertEquals(500, e500.code)

            // The unknown field extra is ignored and does not fail decoding.
            server.enqueue(MockResponse().setBody("""{"ok":true,"message":"done","extra":1}"""))
            assertEquals(NetworkResult.Success(GenericSuccessResponse(true, "done")),
                client.get(base, "/c", ser, deviceToken = "dev-1", adminToken = "adm-1"))
            // MockWebServer hands back requests in arrival order, so the first two takes skip /a
            // and /b and the third is /c. That request carries the device token as X-Device-Token
            // and the admin token as a Bearer Authorization header.
            server.takeRequest(); server.takeRequest()
            val sent = server.takeRequest()
            assertEquals("dev-1", sent.getHeader("X-Device-Token"))
            assertEquals("Bearer adm-1", sent.getHeader("Authorization"))
        }
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connection is refused and reported as a network error.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = client.get("http://127.0.0.1:$closedPort", "/status", ser) as NetworkResult.Error
        assertTrue(refused.isNetworkError)
        // A blank URL and a malformed one each give an Error with its own Bangla message.
        assertEquals("সার্ভার URL সেট করা হয়নি", (client.get("  ", "/status", ser) as NetworkResult.Error).message)
        assertEquals("সঠিক সার্ভার URL দিন", (client.get("bad host", "/status", ser) as NetworkResult.Error).message)
    }
}
