// Stands in for the sticker catalog's web hosts: serves stubs/catalog over http (80) and https (443) on 127.0.0.1.
package com.talvalia.stickerstoreindia.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Each Robolectric sandbox loads its own copy of this object, so the running servers and the
 * failing flag live in the JVM-wide system properties, shared by every copy.
 */
object StickerServer {

    val catalog = File("stubs/catalog")

    // The path prefix each host's URLs start with; the rest of the path is a file under catalog.
    private val prefixes = mapOf(
        "stickers.example" to "/",
        "sticker-host.example" to "/indiansticker/",
        "stickerhost.example" to "/stickers/",
        "cdn.example" to "/"
    )
    private val types = mapOf("json" to "application/json", "png" to "image/png", "webp" to "image/webp")
    private const val SERVERS = "stickerserver.servers"
    private const val FAILING = "stickerserver.failing"

    /** While true every request is answered with 500, as when the server is down. */
    var failing: Boolean
        get() = System.getProperty(FAILING) == "true"
        set(value) {
            System.setProperty(FAILING, value.toString())
        }

    fun start() {
        synchronized(System.getProperties()) { if (System.getProperties()[SERVERS] == null) launch() }
    }

    fun stop() {
        synchronized(System.getProperties()) {
            (System.getProperties().remove(SERVERS) as List<*>?)?.forEach { (it as HttpServer).stop(0) }
            failing = false
        }
    }

    private fun launch() {
        val loopback = InetAddress.getLoopbackAddress()
        val http = HttpServer.create(InetSocketAddress(loopback, 80), 0)
        val https = HttpsServer.create(InetSocketAddress(loopback, 443), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        val servers = listOf(http, https)
        for (server in servers) {
            server.createContext("/") { handle(it) }
            server.start()
        }
        System.getProperties()[SERVERS] = servers
    }

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        FileInputStream("stubs/host/server.p12").use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val host = it.requestHeaders.getFirst("Host")?.substringBefore(':')
            val prefix = prefixes[host]
            val path = it.requestURI.path
            val file = if (prefix != null && path.startsWith(prefix)) File(catalog, path.removePrefix(prefix)) else null
            val code = when {
                failing -> 500
                file == null || !file.isFile -> 404
                else -> 200
            }
            if (code != 200) {
                it.sendResponseHeaders(code, -1)
                return
            }
            it.responseHeaders.add("Content-Type", types[file!!.extension] ?: "application/octet-stream")
            it.sendResponseHeaders(200, file.length())
            file.inputStream().use { input -> input.copyTo(it.responseBody) }
        }
    }
}
