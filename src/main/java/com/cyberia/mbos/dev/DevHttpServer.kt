/*
 * Runs a loopback-only HTTP endpoint inside an Android service, so local tools can read the board
 * connection state or push a command to the board through ConnectionHub. The companion's start and
 * stop launch and end the service and track a running flag. onStartCommand creates one accept
 * thread that binds the socket, sets isUp and serves each connection in turn through handle. Each
 * request reads only its request line, gets one JSON reply and is closed. onDestroy closes the
 * server socket and interrupts the loop so accept stops blocking.
 */
package com.cyberia.mbos.dev

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.util.Prefs
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * 本地开发调试 HTTP 服务。
 *
 * 监听 127.0.0.1:[PORT]（仅回环本机可访问）。
 * 直接把命令通过 [ConnectionHub] 下发给已连的开发板，命令经 [Protocol.custom] 封装。
 *
 * GET  /status             → {"ok":true,"connected":..,"channel":"dev"}
 * GET  /send?cmd=<code>    → {"ok":bool,"sent":"<code>"}（cmd 即设备命令）
 */
class DevHttpServer : Service() {

    @Volatile var port = PORT; private set
    @Volatile var isUp = false; private set
    @Volatile private var server: ServerSocket? = null
    private var loop: Thread? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startServer()
        return START_STICKY
    }

    private fun startServer(): Unit = synchronized(this) {
        // Returns early once a socket is bound, so a repeated start command reuses the running
        // loop.
        if (server != null) return
        val thread = Thread({
            try {
                // A port already in use leaves the service stopped, so the tools page says so.
                server = try { ServerSocket(port, 0, InetAddress.getByName("127.0.0.1")) } catch (e: Exception) { running = false; throw e }
                isUp = true
                while (!Thread.currentThread().isInterrupted) {
                    // Once onDestroy closes the socket, accept throws, and the catch and finally
                    // clear isUp.
                    val sock = server?.accept() ?: break
                    handle(sock)
                }
            } catch (_: Exception) { isUp = false } finally { isUp = false; runCatching { server?.close() } }
        }, "dev-http")
        thread.start()
        loop = thread
    }

    private fun handle(sock: Socket): Unit = try {
        // One client at a time: an idle one is dropped after 3 s so it can't hold up the others.
        sock.soTimeout = 3000
        val reader = sock.getInputStream().bufferedReader()
        val req = reader.readLine() ?: return                      // GET /send?cmd=14 HTTP/1.1
        // Takes the second space-separated token, so "GET /send?cmd=14 HTTP/1.1" yields
        // "/send?cmd=14"; a line with no space falls back to status.
        val target = req.split(" ").getOrNull(1) ?: "/status"
        // 带上主机再解析：否则 Uri 把 "SCROLL:HI" 里的冒号当作 scheme 分隔符，查询参数读不到
        val uri = Uri.parse("http://127.0.0.1$target")
        // Any path whose last segment is not "send" gets the status reply, and "/" has no segment,
        // so it maps to "status".
        val method = uri.lastPathSegment ?: "status"
        // A missing cmd becomes an empty string and is still passed to Protocol.custom.
        val cmd = uri.getQueryParameter("cmd").orEmpty()
        val body = when (method) {
            "send" -> {
                // The external-API setting is checked before the connection. The ok field carries
                // the result of ConnectionHub.send, and cmd is echoed back with backslashes and
                // quotes escaped so the JSON stays valid.
                if (!Prefs.isExtApiEnabled(this)) """{"ok":false,"reason":"外部接口未开启"}"""
                else if (!ConnectionHub.isConnected()) """{"ok":false,"reason":"未连接开发板"}"""
                else """{"ok":${ConnectionHub.send(Protocol.custom(cmd))},"sent":"${cmd.replace("\\","\\\\").replace("\"","\\\"")}"}"""
            }
            else -> """{"ok":true,"connected":${ConnectionHub.isConnected()},"channel":"dev"}"""
        }
        // Content-Length must count encoded bytes, not characters, because the Chinese reasons
        // take several bytes each.
        val bytes = body.toByteArray()
        sock.getOutputStream().use { out ->
            out.write("HTTP/1.1 200 OK\r\n".toByteArray())
            out.write("Content-Type: application/json; charset=utf-8\r\n".toByteArray())
            out.write("Content-Length: ${bytes.size}\r\n".toByteArray())
            // Matches the socket being closed after this single response.
            out.write("Connection: close\r\n\r\n".toByteArray())
            out.write(bytes); out.flush()
        }
    } catch (_: Exception) {
    } finally {
        // Runs even when reading timed out or writing failed, so no client socket is left open.
        runCatching { sock.close() }
    }

    override fun onDestroy() {
        runCatching { server?.close() }
        server = null
        loop?.interrupt()   // a socket bound after this point is closed by the loop itself
        isUp = false
        super.onDestroy()
    }

    companion object {
        const val PORT = 8765                    // 固定端口；仅监听 127.0.0.1
        @Volatile var running = false
            private set

        fun start(ctx: Context) {
            // The flag is set as soon as the service is requested, so later calls do nothing until
            // stop clears it.
            if (running) return
            ctx.startService(Intent(ctx, DevHttpServer::class.java))
            running = true
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, DevHttpServer::class.java))
            running = false
        }
    }
}
