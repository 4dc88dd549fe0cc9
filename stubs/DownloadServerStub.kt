/*
 * Stand-in for the download servers (the Ubuntu archive mirrors and VideoLAN's server), which can't be reached here.
 * An HTTP forward proxy on 127.0.0.1 that answers `GET http://host/path`, and `CONNECT host:443` followed by TLS,
 * from the file `<root>/<host>/<path>` (404 where there is none). Its certificate, made at start with the JDK's
 * keytool for the host folders under root, is kept in `<root>/download-server-stub.p12` (password `changeit`).
 * Usage: DownloadServerStubKt <root> <port>   (port 0: any free port)
 */
package org.rallabex.stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class DownloadServerStub(private val root: File, port: Int = 0) : AutoCloseable {
    val keystore = File(root, "download-server-stub.p12")
    private val keys = KeyStore.getInstance("PKCS12")
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        val hosts = root.listFiles { f -> f.isDirectory }!!.joinToString(",") { "dns:${it.name}" }
        keystore.delete()
        // The certificate is self-signed, so clients accept it only through clientTls as installed
        // by proxying, unlike the real hosts, whose certificates a default trust store accepts.
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stub",
            "-keyalg", "RSA", "-dname", "CN=download-server-stub", "-ext", "SAN=$hosts", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = keytool.inputStream.bufferedReader().readText()
        check(keytool.waitFor() == 0) { "keytool failed: $output" }
        keystore.inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
    }

    private val serverTls = SSLContext.getInstance("TLS").apply {
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, PASSWORD.toCharArray())
        init(factory.keyManagers, null, null)
    }

    /** TLS that trusts this stand-in's certificate, for a JVM whose default trust store is already loaded. */
    private val clientTls: SSLContext = SSLContext.getInstance("TLS").apply {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keys)
        init(null, factory.trustManagers, null)
    }

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val (method, target) = readRequestLine(socket.getInputStream()) ?: return
        // Every method other than CONNECT is answered like GET, body included, while an HTTP
        // server answers HEAD with headers alone.
        if (method != "CONNECT") {
            val uri = URI(target)
            return respond(socket.getOutputStream(), uri.host, uri.path)
        }
        val host = target.substringBefore(':')
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        (serverTls.socketFactory.createSocket(socket, host, socket.port, false) as SSLSocket).use { tls ->
            tls.useClientMode = false
            val (_, path) = readRequestLine(tls.inputStream) ?: return
            respond(tls.outputStream, host, URI(path).path)
        }
    }

    private fun respond(out: OutputStream, host: String, path: String) {
        val file = File(root, "$host$path")
        if (!file.isFile) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        } else {
            // Each connection carries one request and is closed after it, and headers such as
            // Range are ignored, where an HTTP/1.1 server may reuse the connection and serve byte
            // ranges.
            out.write("HTTP/1.1 200 OK\r\nContent-Length: ${file.length()}\r\nConnection: close\r\n\r\n".toByteArray())
            file.inputStream().use { it.copyTo(out) }
        }
        out.flush()
    }

    /** Reads a request's head byte by byte (nothing past it may be consumed) and gives its method and target. */
    private fun readRequestLine(input: InputStream): Pair<String, String>? {
        val lines = generateSequence {
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                if (c == -1) return@generateSequence null
                if (c == '\n'.code) break
                if (c != '\r'.code) line.append(c.toChar())
            }
            line.toString()
        }.takeWhile { it.isNotEmpty() }.toList()
        val parts = lines.firstOrNull()?.split(" ") ?: return null
        return parts[0] to parts[1]
    }

    /** Runs [block] with this JVM's http and https traffic sent through the stand-in, then puts the settings back. */
    fun <T> proxying(block: () -> T): T {
        val keys = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")
        val saved = keys.associateWith { System.getProperty(it) }
        val savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        keys.forEach { System.setProperty(it, if (it.endsWith("Host")) "127.0.0.1" else "$port") }
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
        try {
            return block()
        } finally {
            saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory)
        }
    }

    override fun close() = server.close()

    companion object {
        const val PASSWORD = "changeit"
    }
}

fun main(args: Array<String>) {
    val stub = DownloadServerStub(File(args[0]).absoluteFile, args[1].toInt())
    println("Download-server stand-in listening on 127.0.0.1:${stub.port}")
    println("Keystore for https (javax.net.ssl.trustStore, password ${DownloadServerStub.PASSWORD}): ${stub.keystore}")
    Thread.currentThread().join()
}
