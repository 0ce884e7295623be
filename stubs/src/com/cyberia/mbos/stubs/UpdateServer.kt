/*
 * Stand-in for the app's update host https://updates.example/ (tests only; not part of the app).
 * An HTTPS server on 127.0.0.1:443 that serves the *.json files of one folder, by default
 * stubs/updates/ (version.json, version-beta.json, version-dev.json). Outside the app's code the
 * test JVM points the host name at it: -Djdk.net.hosts.file=stubs/hosts maps updates.example to
 * 127.0.0.1, and -Djavax.net.ssl.trustStore names the self-signed key that stubs/make-keystore.sh
 * makes at build time; this server loads the same file as its key store. Port 443 needs root (as
 * in CI) or net.ipv4.ip_unprivileged_port_start <= 443.
 */
package com.cyberia.mbos.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** 更新服务器替身：把 [folder] 里的 json 文件按文件名提供出去，其他路径一律 404。 */
object UpdateServer {

    /** 默认目录：仓库里的 stubs/updates（surefire 的工作目录是项目根目录）。 */
    val FOLDER = File("stubs/updates")

    private var server: HttpsServer? = null

    /** 启动（已在跑则先停掉），从 [folder] 提供文件。 */
    fun start(folder: File = FOLDER) {
        stop()
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        s.httpsConfigurator = HttpsConfigurator(sslContext())
        s.createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            val f = File(folder, name)
            val body = if (ex.requestMethod == "GET" && name.endsWith(".json") && f.parentFile == folder && f.isFile)
                f.readBytes() else null
            // 不保持连接：测试换目录重启后，客户端不会复用旧连接
            ex.responseHeaders.add("Connection", "close")
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** 与测试 JVM 的信任库是同一个文件（make-keystore.sh 生成）。 */
    private fun sslContext(): SSLContext {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: "target/stubs/updates.p12"
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
