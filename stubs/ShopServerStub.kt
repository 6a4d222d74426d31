/*
 * Plain stand-in for the shop's server: state in memory, for running the app and tests on this
 * machine. JDK HttpServer on 127.0.0.1, shared models as JSON. Tests: `val s = ShopServerStub().start(); ...; s.stop()`.
 */
package stubs

import com.dortera.pixelpay.shared.model.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID

class ShopServerStub(
    port: Int = 0,
    private val shopName: String = "Pixel Pay Shop",
    private val supportNumber: String = "",
) {
    private class HttpError(val code: Int, val error: String, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }
    private val random = SecureRandom()
    private val lock = Any()
    private val devices = HashMap<String, ClientDevice>()
    private val tokens = HashMap<String, String>() // token -> deviceId
    private val codes = HashMap<String, Long>() // unused code -> expiresAt
    private var server: HttpServer? = null
    private var boundPort = port

    val port: Int get() = boundPort
    val baseUrl: String get() = "http://127.0.0.1:$boundPort"

    private val routes: Map<String, Pair<String, (HttpExchange) -> Pair<Int, String>>> = mapOf(
        "/api/device/register" to ("POST" to ::register),
        "/api/device/status" to ("GET" to ::status),
        "/api/admin/pairing-code" to ("POST" to { _ -> pairingCode() }),
        "/api/admin/devices" to ("POST" to ::saveDevice),
        "/api/admin/payments" to ("POST" to ::addPayment),
        "/api/admin/devices/lock" to ("POST" to { ex -> setLock(ex, true) }),
        "/api/admin/devices/unlock" to ("POST" to { ex -> setLock(ex, false) }),
    )

    fun start(): ShopServerStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), boundPort), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        boundPort = s.address.port
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val (method, fn) = routes[ex.requestURI.path] ?: throw HttpError(404, "not_found", "No such endpoint")
            if (ex.requestMethod != method) throw HttpError(405, "method_not_allowed", "Use $method")
            fn(ex)
        } catch (e: HttpError) {
            e.code to err(e.error, e.message ?: "")
        } catch (e: SerializationException) {
            400 to err("bad_request", "Request body could not be read")
        } catch (e: Exception) {
            500 to err("server_error", e.toString())
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun err(error: String, message: String) = json.encodeToString(ApiErrorResponse(error, message))

    private inline fun <reified T> body(ex: HttpExchange): T =
        json.decodeFromString(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private inline fun <reified T> ok(value: T): Pair<Int, String> = 200 to json.encodeToString(value)

    private fun date(s: String): LocalDate =
        try { LocalDate.parse(s) } catch (e: Exception) { throw HttpError(400, "bad_request", "Dates must be yyyy-MM-dd") }

    private fun device(id: String): ClientDevice =
        devices[id] ?: throw HttpError(404, "not_found", "No device with id $id")

    /** Installment statuses, dueAmount and dueDate computed for today. */
    private fun computed(d: ClientDevice): ClientDevice {
        val today = LocalDate.now()
        val inst = d.installments.map { i ->
            i.copy(status = when {
                i.paidAmount >= i.amount -> "paid"
                i.paidAmount > 0 -> "partial"
                date(i.dueDate).isBefore(today) -> "overdue"
                else -> "due"
            })
        }
        val unpaid = inst.filter { it.paidAmount < it.amount }
        return d.copy(
            installments = inst,
            dueAmount = unpaid.filter { !date(it.dueDate).isAfter(today) }.sumOf { it.amount - it.paidAmount },
            dueDate = unpaid.minByOrNull { date(it.dueDate) }?.dueDate,
        )
    }

    private fun statusOf(raw: ClientDevice): DeviceStatusResponse {
        val d = computed(raw)
        return DeviceStatusResponse(
            locked = d.locked, dueAmount = d.dueAmount, dueDate = d.dueDate, message = d.lockMessage,
            shopName = shopName, supportNumber = supportNumber, allowedApps = defaultAllowedApps(),
            installments = d.installments, payments = d.payments, customerName = d.customerName,
            phone = d.phone, model = d.model, totalPrice = d.totalPrice, downPayment = d.downPayment,
        )
    }

    private fun register(ex: HttpExchange): Pair<Int, String> {
        val r = body<DeviceRegisterRequest>(ex)
        synchronized(lock) {
            val expiresAt = codes[r.pairingCode]
            if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
                throw HttpError(400, "invalid_pairing_code", "Pairing code is wrong, used or expired")
            }
            codes.remove(r.pairingCode)
            val d = (devices[r.deviceId] ?: ClientDevice(r.deviceId, r.customerName, r.phone, model = r.model))
                .copy(registeredAt = System.currentTimeMillis())
            devices[d.deviceId] = d
            tokens.values.removeIf { it == d.deviceId }
            val token = UUID.randomUUID().toString()
            tokens[token] = d.deviceId
            val s = statusOf(d)
            return ok(DeviceRegisterResponse(token, s.locked, s.dueAmount, s.dueDate, s.shopName,
                s.supportNumber, s.message, s.allowedApps, s.installments, s.payments))
        }
    }

    private fun status(ex: HttpExchange): Pair<Int, String> = synchronized(lock) {
        val id = tokens[ex.requestHeaders.getFirst("X-Device-Token") ?: ""]
            ?: throw HttpError(401, "unauthorized", "Device token is missing or unknown")
        val d = device(id).copy(lastSeen = System.currentTimeMillis())
        devices[id] = d
        ok(statusOf(d))
    }

    private fun pairingCode(): Pair<Int, String> = synchronized(lock) {
        val now = System.currentTimeMillis()
        codes.values.removeIf { it < now }
        var code: String
        do { code = random.nextInt(1_000_000).toString().padStart(6, '0') } while (code in codes)
        val expiresAt = now + 10 * 60 * 1000
        codes[code] = expiresAt
        ok(PairingCodeResponse(code, expiresAt))
    }

    private fun saveDevice(ex: HttpExchange): Pair<Int, String> {
        val r = body<CreateOrUpdateDeviceRequest>(ex)
        r.installments.forEach { date(it.dueDate) }
        synchronized(lock) {
            val d = (devices[r.deviceId] ?: ClientDevice(r.deviceId, r.customerName, r.phone)).copy(
                customerName = r.customerName, phone = r.phone, address = r.address, model = r.model,
                totalPrice = r.totalPrice, downPayment = r.downPayment, installmentCount = r.installmentCount,
                intervalDays = r.intervalDays, installmentAmount = r.installmentAmount, startDate = r.startDate,
                graceDays = r.graceDays, autoLock = r.autoLock, planConfigured = true, installments = r.installments,
            )
            devices[d.deviceId] = d
            return ok(computed(d))
        }
    }

    private fun addPayment(ex: HttpExchange): Pair<Int, String> {
        val r = body<AddPaymentRequest>(ex)
        date(r.date)
        if (r.amount <= 0) throw HttpError(400, "bad_request", "Amount must be positive")
        synchronized(lock) {
            val d = device(r.deviceId)
            val inst = d.installments.toMutableList()
            var left = r.amount
            for (idx in inst.indices.sortedWith(compareBy({ date(inst[it].dueDate) }, { inst[it].number }))) {
                val i = inst[idx]
                if (left <= 0) break
                if (i.paidAmount >= i.amount) continue
                val paid = minOf(i.amount, i.paidAmount + left)
                left -= paid - i.paidAmount
                inst[idx] = i.copy(paidAmount = paid, paidDate = if (paid >= i.amount) r.date else i.paidDate)
            }
            val p = PaymentRecord(UUID.randomUUID().toString(), r.amount, r.date, r.method, r.note)
            devices[d.deviceId] = d.copy(installments = inst, payments = d.payments + p)
        }
        return ok(GenericSuccessResponse(true, "Payment of ${r.amount} recorded"))
    }

    private fun setLock(ex: HttpExchange, locked: Boolean): Pair<Int, String> {
        val r = body<DeviceActionRequest>(ex)
        synchronized(lock) {
            val d = device(r.deviceId)
            devices[d.deviceId] = if (locked) d.copy(locked = true, lockMessage = r.message ?: d.lockMessage)
            else d.copy(locked = false, lockMessage = "")
        }
        return ok(GenericSuccessResponse(true, if (locked) "Device locked" else "Device unlocked"))
    }
}

fun main(args: Array<String>) {
    val s = ShopServerStub(
        port = args.getOrNull(0)?.toInt() ?: 8080,
        shopName = args.getOrNull(1) ?: "Pixel Pay Shop",
        supportNumber = args.getOrNull(2) ?: "",
    ).start()
    println(s.baseUrl)
    Thread.currentThread().join()
}
