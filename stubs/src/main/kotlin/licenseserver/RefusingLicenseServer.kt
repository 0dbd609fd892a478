/*
 * Stand-in for the payment service's license keys API, for running the program on this machine.
 * It always refuses: POST /licenses/activate answers 404 (key not found), POST /licenses/validate
 * answers 200 with {"valid":false}, POST /licenses/deactivate answers 404. It listens on 127.0.0.1
 * at the port given as the first argument (default 8787). Point the program at it with
 * -Djvelaser.licenseApiUrl=http://127.0.0.1:<port>.
 */
package licenseserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Starts the refusing server on 127.0.0.1:[port] and returns it running. */
fun startRefusingLicenseServer(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/licenses/") { exchange ->
        exchange.requestBody.readAllBytes()
        val (status, body) = when {
            exchange.requestMethod != "POST" -> 405 to ""
            exchange.requestURI.path == "/licenses/validate" -> 200 to """{"valid":false}"""
            else -> 404 to ""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startRefusingLicenseServer(args.firstOrNull()?.toInt() ?: 8787)
    println("Refusing license server on http://127.0.0.1:${server.address.port}")
}
