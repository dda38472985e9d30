/*
 * Stand-in for the store server's push registration, POST /ajax/api.partner.php?act=pushreg, on 127.0.0.1. It knows
 * the session tokens it was started with, reads the X-BD-Token header and the JSON body {token, platform,
 * app_version}, and keeps the push token of each known session. The JVM's https handler sends the app's requests to
 * https://store.example here, so the app's URL stays as it is; other hosts get no network.
 */
package com.quasazo.storeapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class StoreServerStub(vararg sessions: String) : AutoCloseable {
    private val sessions = sessions.toSet()

    /** The push token registered for each session token. */
    val registrations = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/ajax/api.partner.php", ::pushreg)
        start()
    }

    init {
        routeStoreHost()
        System.setProperty(ADDRESS, "127.0.0.1:${server.address.port}")
    }

    private fun pushreg(exchange: HttpExchange) {
        val session = exchange.requestHeaders.getFirst("X-BD-Token")
        val body = runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrNull()
        val token = body?.optString("token").orEmpty()
        val (status, answer) = when {
            exchange.requestMethod != "POST" || exchange.requestURI.query != "act=pushreg" -> 404 to error("NOT_FOUND", "없는 요청입니다.")
            session !in sessions -> 401 to error("AUTH_INVALID", "다른 기기에서 로그인되어 로그아웃되었습니다.")
            token.isBlank() -> 400 to error("TOKEN_REQUIRED", "푸시 토큰이 없습니다.")
            else -> { registrations[session!!] = token; 200 to JSONObject().put("ok", true) }
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(code: String, message: String) =
        JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message))

    override fun close() = server.stop(0)

    companion object {
        private const val ADDRESS = "storeapp.stub.server"

        /** Once per JVM; the address is read from a system property, so a later stand-in takes its place. */
        private fun routeStoreHost() {
            runCatching {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(url: URL): URLConnection {
                            if (url.host != "store.example") throw IOException("no network for ${url.host}")
                            return URL("http://${System.getProperty(ADDRESS)}${url.file}").openConnection()
                        }
                    }
                }
            }
        }
    }
}
