/*
 * Sends license activate, validate and deactivate requests to a license server as JSON POSTs and
 * turns each HTTP outcome into a result value. Each public method serializes a request body and
 * hands it to the shared post helper. It then maps a null response (a transport failure) and each
 * status code onto its own result type. Response bodies are decoded with a lenient Json instance,
 * and the server address comes from the constructor, which defaults to a system property.
 */
package com.zenrarex.jvelaser.app.licensing

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The network-backed [DodoLicenseApi] implementation, built on `java.net.http.HttpClient`. Every call
 * runs on [Dispatchers.IO] since it blocks on a socket.
 */
class HttpDodoLicenseApi(
    private val baseUrl: String = System.getProperty(BASE_URL_PROPERTY, "https://live.dodopayments.com"),
) : DodoLicenseApi {

    /**
     * One client is created per instance and reused by every request this instance sends.
     */
    private val client: HttpClient = HttpClient.newHttpClient()
    /**
     * ignoreUnknownKeys lets decoding succeed when the server sends fields beyond those the
     * response classes declare.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Only a 201 whose body decodes to an id counts as success; a 201 with an unreadable body
     * becomes an unexpected-response failure instead.
     */
    override suspend fun activate(licenseKey: String, name: String): ActivateResult {
        val response = post(path = "/licenses/activate", body = json.encodeToString(ActivateRequestBody.serializer(), ActivateRequestBody(licenseKey, name)))
            ?: return ActivateResult.Failure(NETWORK_ERROR_MESSAGE)
        return when (response.statusCode()) {
            201 -> {
                // runCatching folds a malformed body or a missing field into null, which sends
                // control to the failure branch below.
                val instanceId = runCatching { json.decodeFromString(ActivateResponseBody.serializer(), response.body()).id }.getOrNull()
                if (instanceId != null) {
                    ActivateResult.Success(instanceId)
                } else {
                    ActivateResult.Failure(UNEXPECTED_RESPONSE_MESSAGE)
                }
            }
            // 403, 404 and 422 get specific user-facing messages; every other status, including
            // any other 2xx code, falls to the generic server error.
            403 -> ActivateResult.Failure("This license key can't be activated.")
            404 -> ActivateResult.Failure("License key not found.")
            422 -> ActivateResult.Failure("This license key has reached its activation limit.")
            else -> ActivateResult.Failure(SERVER_ERROR_MESSAGE)
        }
    }

    /**
     * Validation never carries a message. A network failure, any non-200 status or an undecodable
     * body all give Inconclusive, so only a 200 with a readable valid flag can answer Valid or
     * Invalid.
     */
    override suspend fun validate(licenseKey: String, instanceId: String): ValidateResult {
        val response = post(path = "/licenses/validate", body = json.encodeToString(ValidateRequestBody.serializer(), ValidateRequestBody(licenseKey, instanceId)))
            ?: return ValidateResult.Inconclusive
        if (response.statusCode() != 200) return ValidateResult.Inconclusive
        val valid = runCatching { json.decodeFromString(ValidateResponseBody.serializer(), response.body()).valid }.getOrNull()
            ?: return ValidateResult.Inconclusive
        return if (valid) ValidateResult.Valid else ValidateResult.Invalid
    }

    /**
     * Success needs only the 200 status; the response body is never read here.
     */
    override suspend fun deactivate(licenseKey: String, instanceId: String): DeactivateResult {
        val response = post(path = "/licenses/deactivate", body = json.encodeToString(DeactivateRequestBody.serializer(), DeactivateRequestBody(licenseKey, instanceId)))
            ?: return DeactivateResult.Failure(NETWORK_ERROR_MESSAGE)
        return when (response.statusCode()) {
            200 -> DeactivateResult.Success
            403 -> DeactivateResult.Failure("This activation wasn't found for this license key.")
            404 -> DeactivateResult.Failure("License key not found.")
            else -> DeactivateResult.Failure(SERVER_ERROR_MESSAGE)
        }
    }

    /**
     * POSTs [body] as JSON to [baseUrl]+[path] off the main thread. Returns `null` on any transport-level
     * failure (thrown exception, timeout, etc) -- callers treat that as "inconclusive"/"network error"
     * since it means the server couldn't be reached, not that a definitive answer came back.
     */
    private suspend fun post(path: String, body: String): HttpResponse<String>? = withContext(Dispatchers.IO) {
        // URI.create sits outside runCatching, so a malformed baseUrl plus path throws to the
        // caller instead of producing null.
        val request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // send blocks this IO thread until the whole body is read as a string.
        runCatching { client.send(request, HttpResponse.BodyHandlers.ofString()) }.getOrNull()
    }

    private companion object {
        /** System property that points the client at another license server, such as a local stand-in. */
        const val BASE_URL_PROPERTY = "jvelaser.licenseApiUrl"
        /**
         * Returned whenever post yields null, meaning no HTTP response arrived at all.
         */
        const val NETWORK_ERROR_MESSAGE = "Couldn't reach the license server. Check your internet connection and try again."
        /**
         * Covers every status that has no dedicated message in activate or deactivate.
         */
        const val SERVER_ERROR_MESSAGE = "The license server returned an unexpected error. Please try again later."
        const val UNEXPECTED_RESPONSE_MESSAGE = "The license server returned an unexpected response."
    }
}
