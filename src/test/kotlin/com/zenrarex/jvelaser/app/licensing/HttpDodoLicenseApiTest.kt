/*
 * Checks how HttpDodoLicenseApi turns HTTP answers into results, using a local HttpServer scripted
 * for each case. Each case sets the status and body and makes one call, then compares the result
 * with the request the server queued, both path and JSON fields. Separate tests cover a refused
 * connection and a server started by startRefusingLicenseServer, which must leave activation
 * failed with nothing stored.
 */
package com.zenrarex.jvelaser.app.licensing

import com.sun.net.httpserver.HttpServer
import com.zenrarex.jvelaser.app.InMemoryLicenseStore
import com.zenrarex.jvelaser.app.testLicenseManager
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import licenseserver.startRefusingLicenseServer

private const val SERVER_ERROR = "The license server returned an unexpected error. Please try again later."
private const val NOT_FOUND = "License key not found."

/** Answers every request with [status] and [body], and queues each request as path to its JSON fields. */
private class ScriptedServer : AutoCloseable {
    /**
     * The test thread writes these and the server's handler thread reads them, which is why they
     * are volatile.
     */
    @Volatile var status = 200
    @Volatile var body = ""
    /**
     * A blocking queue lets the test wait for the handler to record a request.
     */
    val requests = LinkedBlockingQueue<Pair<String, Map<String, String>>>()
    /**
     * Port 0 lets the system pick a free port, and the root context catches every path.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val fields = Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString())
                .jsonObject.mapValues { it.value.jsonPrimitive.content }
            requests += exchange.requestURI.path to fields
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which covers the empty-body
            // cases.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Built after the server has started, so the bound port is known.
     */
    val api = HttpDodoLicenseApi("http://127.0.0.1:${server.address.port}")

    /** Sets the answer, makes [call] and checks its result and the request it sent. */
    fun expect(status: Int, body: String, expected: Any, request: Pair<String, Map<String, String>>, call: suspend HttpDodoLicenseApi.() -> Any) {
        this.status = status
        this.body = body
        assertEquals(expected, runBlocking { api.call() }, "HTTP $status '$body'")
        // Waits up to 5 seconds for the handler; if no request arrives, poll returns null and the
        // comparison fails.
        assertEquals(request, requests.poll(5, TimeUnit.SECONDS))
    }

    override fun close() = server.stop(0)
}

class HttpDodoLicenseApiTest {

    @Test
    fun `activate maps the server's answers`() = ScriptedServer().use { server ->
        val request = "/licenses/activate" to mapOf("license_key" to "KEY-1", "name" to "inst-name")
        // A 201 with a non-JSON body gets a failure of its own, distinct from the status-code
        // failures.
        for ((status, body, expected) in listOf(
            Triple(201, """{"id":"lki_7","status":"active","name":"inst-name"}""", ActivateResult.Success("lki_7")),
            Triple(201, "<html>oops</html>", ActivateResult.Failure("The license server returned an unexpected response.")),
            Triple(403, "", ActivateResult.Failure("This license key can't be activated.")),
            Triple(404, "", ActivateResult.Failure(NOT_FOUND)),
            Triple(422, "", ActivateResult.Failure("This license key has reached its activation limit.")),
            Triple(500, "", ActivateResult.Failure(SERVER_ERROR)),
        )) server.expect(status, body, expected, request) { activate("KEY-1", "inst-name") }
    }

    @Test
    fun `only a 200 answer that reads valid false invalidates`() = ScriptedServer().use { server ->
        val request = "/licenses/validate" to mapOf("license_key" to "KEY-1", "license_key_instance_id" to "lki_7")
        // Anything other than a 200 with readable JSON stays Inconclusive, even a 404 whose body
        // reads valid false.
        for ((status, body, expected) in listOf(
            Triple(200, """{"valid":true,"license_key":"KEY-1"}""", ValidateResult.Valid),
            Triple(200, """{"valid":false}""", ValidateResult.Invalid),
            Triple(200, "valid", ValidateResult.Inconclusive),
            Triple(404, """{"valid":false}""", ValidateResult.Inconclusive),
            Triple(500, "", ValidateResult.Inconclusive),
        )) server.expect(status, body, expected, request) { validate("KEY-1", "lki_7") }
    }

    @Test
    fun `deactivate maps the server's answers`() = ScriptedServer().use { server ->
        val request = "/licenses/deactivate" to mapOf("license_key" to "KEY-1", "license_key_instance_id" to "lki_7")
        for ((status, expected) in listOf(
            200 to DeactivateResult.Success,
            403 to DeactivateResult.Failure("This activation wasn't found for this license key."),
            404 to DeactivateResult.Failure(NOT_FOUND),
            500 to DeactivateResult.Failure(SERVER_ERROR),
        )) server.expect(status, "", expected, request) { deactivate("KEY-1", "lki_7") }
    }

    @Test
    fun `refused connection is inconclusive for validate and a network error for deactivate`() = runBlocking {
        // Binding port 0 and closing the socket right away yields a port that nothing listens on.
        val api = HttpDodoLicenseApi(ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" })
        assertEquals(ValidateResult.Inconclusive, api.validate("KEY-1", "lki_7"))
        assertEquals(
            DeactivateResult.Failure("Couldn't reach the license server. Check your internet connection and try again."),
            api.deactivate("KEY-1", "lki_7"),
        )
    }

    @Test
    fun `stand-in server refuses a typed key`() = runBlocking {
        // Port 0 again; the server's bound address supplies the URL.
        val server = startRefusingLicenseServer(0)
        try {
            val store = InMemoryLicenseStore()
            val manager = testLicenseManager(store, HttpDodoLicenseApi("http://127.0.0.1:${server.address.port}"))
            // The key is refused with the not-found message, and nothing is stored or unlocked.
            assertEquals(ActivateOutcome.Failure(NOT_FOUND), manager.activate("ABCD-EFGH-1234"))
            assertFalse(manager.purchased)
            assertNull(store.license)
        } finally {
            server.stop(0)
        }
    }
}
