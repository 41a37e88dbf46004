// Stand-in for the catalogue site (https://catalog.example/), a server that can't be had here.
// Built for the tests and the launch example only, never into the app. It serves, from its data
// file catalog-data.json, suggest/?os=N&query=Q (apps whose title holds the query, for that os),
// apk/json/ (the update record), the files the data names (bytes made from the path, whole or a
// requested byte range) and the icon. install() points the app's https://catalog.example/
// addresses at it on loopback.
package com.talvirel.installer.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler

class CatalogServer(dataFile: File = File("stubs/catalog/catalog-data.json")) {
    val data: JsonObject = Gson().fromJson(dataFile.readText(), JsonObject::class.java)
    private val icon = File(dataFile.parentFile, "icon.png").readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = server.address.port
    /** Every request path (with query) in the order it came. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(exchange.requestURI.toString())
        val query = params(exchange.requestURI.rawQuery)
        val files = data.getAsJsonObject("files")
        when {
            path == "/suggest/" -> send(exchange, 200, "application/json", suggest(query["query"].orEmpty(), query["os"]).toByteArray())
            path == "/apk/json/" -> send(exchange, 200, "application/json", update().toByteArray())
            path == "/img/icon.png" -> send(exchange, 200, "image/png", icon)
            files.has(path) -> sendFile(exchange, ByteArray(files.get(path).asInt) { i -> (path.hashCode() + i).toByte() })
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun suggest(text: String, os: String?): String {
        val base = data.get("base").asString
        val found = JsonArray()
        for (element in data.getAsJsonArray("apps")) {
            val app = element.asJsonObject
            val title = app.get("title").asString
            if (!title.contains(text, ignoreCase = true) || app.get("os").asString != os) continue
            val url = "/" + app.get("section").asString + "/" + app.get("alias").asString + "/"
            val record = JsonObject().apply {
                addProperty("id", app.get("id").asInt); addProperty("title", title)
                addProperty("icon", app.get("icon").asString); addProperty("hash", title.hashCode().toString(16))
                addProperty("alias", app.get("alias").asString); addProperty("os_alias", app.get("section").asString)
                addProperty("subdomain", 0); addProperty("weight()", title.length - text.length)
                addProperty("len", title.length); addProperty("llen", text.length)
                addProperty("sort_weight", 0); addProperty("sort_weight_ord", 0); addProperty("url", url)
            }
            found.add(JsonObject().apply {
                addProperty("value", title); add("data", record); addProperty("img", base + app.get("icon").asString)
            })
        }
        return JsonObject().apply { addProperty("query", text); add("suggestions", found) }.toString()
    }

    private fun update(): String {
        val update = data.getAsJsonObject("update").deepCopy()
        update.addProperty("file", data.get("base").asString + update.get("file").asString)
        return update.toString()
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    /** Answers "Range: bytes=FIRST-[LAST]" with 206 and that part, any other request with the whole file. */
    private fun sendFile(exchange: HttpExchange, file: ByteArray) {
        val type = "application/vnd.android.package-archive"
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
            ?: return send(exchange, 200, type, file)
        val first = range.groupValues[1].toInt()
        val last = if (range.groupValues[2].isEmpty()) file.size - 1 else minOf(file.size - 1, range.groupValues[2].toInt())
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${file.size}")
        send(exchange, 206, type, file.copyOfRange(first, last + 1))
    }

    /** Writes the body in 64 KiB pieces at about 2.5 MiB/s, as a server over a network would. */
    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        for (start in body.indices step 65536) {
            if (start > 0) Thread.sleep(25)
            exchange.responseBody.write(body, start, minOf(65536, body.size - start))
            exchange.responseBody.flush()
        }
    }

    companion object {
        const val HOST = "catalog.example"
        @Volatile var current: CatalogServer? = null

        /**
         * Starts a server (or reuses the running one) and sends the JVM's http(s) requests for
         * catalog.example to it; any other host is refused, as this machine has no network.
         */
        fun install(): CatalogServer {
            current?.let { return it }
            val server = CatalogServer()
            current = server
            // A system property, not a field: Robolectric may load this class again in another sandbox.
            System.setProperty("catalog.port", server.port.toString())
            if (System.getProperty("catalog.redirect") == null) {
                System.setProperty("catalog.redirect", "on")
                // Made before the factory is set, so it keeps the JDK's own http handler.
                val loopback = URL("http://127.0.0.1/")
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection {
                            val port = System.getProperty("catalog.port") ?: throw java.io.IOException("catalog server stopped")
                            if (u.host != HOST) throw java.net.UnknownHostException(u.host)
                            return URL(loopback, "http://127.0.0.1:$port${u.file}").openConnection()
                        }
                    }
                }
            }
            return server
        }

        fun uninstall() {
            System.clearProperty("catalog.port")
            current?.stop()
            current = null
        }
    }
}
