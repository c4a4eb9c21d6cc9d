/*
 * Stand-in for the POS server, which can't be had here: serves the sales sync endpoint on
 * 127.0.0.1, at the port of the base URL that the nuhapos.api.url setting gives RetrofitClient. It
 * keeps every sale it received with its items and answers 200 with how many it took; a body it can't
 * read, or a sale without an id, gets 400 and nothing is kept.
 */
package com.quadevex.nuhapos.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class PosServerStub(port: Int = URI(System.getProperty("nuhapos.api.url")).port) {

    val receivedSales = CopyOnWriteArrayList<JsonObject>()
    val requestCount = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/sales/sync") { exchange ->
            requestCount.incrementAndGet()
            val sales = try {
                JsonParser.parseString(exchange.requestBody.reader().readText())
                    .asJsonObject.getAsJsonArray("sales").map { it.asJsonObject }
            } catch (e: RuntimeException) {
                null
            }
            val (code, body) = when {
                sales == null -> 400 to """{"error":"unreadable request"}"""
                sales.any { it.get("id")?.asString.isNullOrBlank() } -> 400 to """{"error":"sale without id"}"""
                else -> {
                    receivedSales += sales
                    200 to """{"synced":${sales.size}}"""
                }
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
