// Replacement for the app's backend, which can't be had: a small HTTP server on this machine
// (JDK com.sun.net.httpserver + Gson) that answers every Api call, the avatar upload, the
// placeholder images and the HTML pages the app opens. Rules and state live in Backend.
package standin.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object StandInServer {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val pngs = ConcurrentHashMap<String, ByteArray>()

    /** Starts the server once; returns quietly when another class loader of this JVM already serves the port. */
    @Synchronized
    fun start(port: Int = 18765) {
        if (server != null) return
        val s = try {
            // Binds to the loopback address only, so the server is reachable from this machine
            // alone.
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        } catch (e: BindException) {
            return
        }
        val backend = Backend(Seed.load("http://localhost:$port"), "http://localhost:$port")
        s.createContext("/") { ex ->
            try {
                serve(ex, backend)
            } catch (e: Exception) {
                e.printStackTrace()
                send(ex, 500, "text/plain; charset=utf-8", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        pool = Executors.newFixedThreadPool(8).also { s.executor = it }
        s.start()
        server = s
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdown()
        server = null
        pool = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stand-in server listening on http://localhost:18765")
        Thread.currentThread().join()
    }

    private fun serve(ex: HttpExchange, backend: Backend) {
        val path = ex.requestURI.path.trim('/')
        val query = form(ex.requestURI.rawQuery)
        val get = ex.requestMethod == "GET"
        when {
            get && path in backend.getPaths -> json(ex, 200, backend.answer(path, query))
            get && path.startsWith("img/") && path.endsWith(".png") -> send(ex, 200, "image/png", png(path))
            get && path.startsWith("upload/") -> {
                val bytes = path.removePrefix("upload/").toIntOrNull()?.let { backend.uploads.getOrNull(it - 1) }
                if (bytes == null) html(ex, 404, "未找到", "<p>图片不存在</p>") else send(ex, 200, "application/octet-stream", bytes)
            }
            get && path == "document" -> {
                val doc = backend.document(query["type_key"])
                if (doc == null) html(ex, 404, "未找到", "<p>文档不存在</p>") else html(ex, 200, doc.first, doc.second)
            }
            get && path == "page/exchange" -> backend.exchangePage(query["id"]?.toIntOrNull()).let { html(ex, 200, it.first, it.second) }
            get && path == "page/share" -> backend.sharePage().let { html(ex, 200, it.first, it.second) }
            ex.requestMethod == "POST" && path == "customer/person/uploadImg" -> {
                val bytes = thumb(ex)
                if (bytes == null) json(ex, 400, mapOf("code" to 400, "msg" to "缺少图片"))
                else json(ex, 200, backend.upload(bytes))
            }
            ex.requestMethod == "POST" && path in backend.postKeys -> {
                val f = form(String(ex.requestBody.readBytes(), Charsets.UTF_8))
                if (f["api"] != path) json(ex, 400, mapOf("code" to 400, "msg" to "api与路径不符"))
                else json(ex, 200, backend.answer(path, f))
            }
            else -> html(ex, 404, "未找到", "<p>没有这个页面</p>")
        }
    }

    /** Decodes an x-www-form-urlencoded body or query (UTF-8). */
    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    /** The bytes of the multipart part named "thumb", or null. */
    private fun thumb(ex: HttpExchange): ByteArray? {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: return null
        val boundary = "--" + type.substringAfter("boundary=", "").trim('"')
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val part = body.split(boundary).find { it.substringBefore("\r\n\r\n").contains("name=\"thumb\"") } ?: return null
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    /** A 96×96 solid-colour PNG whose light colour follows the name. */
    private fun png(name: String) = pngs.getOrPut(name) {
        val h = name.hashCode()
        val rgb = ((h shr 16 and 0xff) or 0x70) shl 16 or (((h shr 8 and 0xff) or 0x70) shl 8) or ((h and 0xff) or 0x70)
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 96) for (y in 0 until 96) img.setRGB(x, y, rgb)
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun json(ex: HttpExchange, status: Int, body: Any) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun html(ex: HttpExchange, status: Int, title: String, body: String) = send(
        ex, status, "text/html; charset=utf-8",
        ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>$title</title></head><body><h3>$title</h3>$body</body></html>").toByteArray()
    )

    /** Sends with a fixed Content-Length (the app's image loader sizes its buffer from it). */
    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
