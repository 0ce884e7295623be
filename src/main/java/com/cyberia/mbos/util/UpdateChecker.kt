/*
 * Fetches a small JSON version record from one of three channel endpoints and decides whether it
 * describes a build newer than the running one. check picks the endpoint for a channel and starts
 * a background thread that calls fetch, which does an HTTP GET and maps the JSON into an Info. Any
 * exception on that thread becomes an Info with available false and error set. The result is
 * always handed to onResult on the main thread. The object keeps no mutable state, so separate
 * calls do not interact.
 */
package com.cyberia.mbos.util

import android.os.Handler
import android.os.Looper
import com.cyberia.mbos.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 检查远程最新版本。远程 version.json：
 * { "versionCode": 12, "versionName": "3.0.1", "apkUrl": "...", "releaseNotes": "..." }
 */
object UpdateChecker {

    /** 稳定通道。 */
    const val VERSION_URL = "https://updates.example/version.json"

    /** 预览通道。 */
    const val VERSION_BETA_URL = "https://updates.example/version-beta.json"

    /** 开发版通道。 */
    const val VERSION_DEV_URL = "https://updates.example/version-dev.json"

    /**
     * Channel keys: check and channelLabel treat any other string as the stable channel.
     */
    const val CHANNEL_STABLE = "stable"
    const val CHANNEL_PREVIEW = "preview"
    const val CHANNEL_DEV = "dev"

    /** 手动升级的回退页。 */
    const val PAGE_URL = "https://updates.example/"

    /**
     * Result of one check; on failure the text fields are empty, remoteVersionCode is -1 and error
     * holds the message.
     */
    data class Info(
        val available: Boolean,
        val remoteVersionCode: Int,
        val remoteVersionName: String,
        val apkUrl: String,
        val pageUrl: String,
        val notes: String,
        val publishedAt: String,
        val channel: String = CHANNEL_STABLE,
        val error: String? = null
    )

    fun currentVersionCode(): Int = BuildConfig.VERSION_CODE

    fun currentVersionName(): String = BuildConfig.VERSION_NAME

    /**
     * Strictly greater, so equal codes are not an update, and a missing versionCode (parsed as -1)
     * never counts as newer than a non-negative build code.
     */
    fun isNewer(remoteVersionCode: Int): Boolean =
        remoteVersionCode > currentVersionCode()

    /**
     * Unknown channel strings get the stable label, matching the fallback in check.
     */
    fun channelLabel(channel: String): String = when (channel) {
        CHANNEL_PREVIEW -> "预览版"
        CHANNEL_DEV -> "开发版"
        else -> "稳定版"
    }

    /** 在后台线程拉取，回调回到主线程。 */
    fun check(channel: String = CHANNEL_DEV, onResult: (Info) -> Unit) {
        // Maps the requested channel to its URL and the channel recorded in Info; for example
        // "beta" falls through to VERSION_URL and CHANNEL_STABLE.
        val (url, ch) = when (channel) {
            CHANNEL_PREVIEW -> VERSION_BETA_URL to CHANNEL_PREVIEW
            CHANNEL_DEV -> VERSION_DEV_URL to CHANNEL_DEV
            else -> VERSION_URL to CHANNEL_STABLE
        }
        // Each call starts a new thread with no de-duplication, so overlapping calls both hit the
        // network and both call back.
        thread(name = "update-check") {
            // Non-200 responses, timeouts and malformed JSON all throw inside fetch and land in
            // this catch.
            val info = try {
                fetch(url, ch)
            } catch (e: Exception) {
                Info(
                    available = false,
                    remoteVersionCode = -1,
                    remoteVersionName = "",
                    apkUrl = "",
                    pageUrl = "",
                    notes = "",
                    publishedAt = "",
                    channel = ch,
                    error = e.message ?: "网络错误"
                )
            }
            // Posting to the main looper lets onResult touch views; it may run after the caller's
            // screen has gone away.
            Handler(Looper.getMainLooper()).post { onResult(info) }
        }
    }

    private fun fetch(url: String, channel: String): Info {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Both the connect and read phases give up after 8 seconds, which surfaces as a caught
        // exception.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        try {
            val code = conn.responseCode
            // A 404, for example, becomes the error text "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) throw Exception("HTTP $code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // A missing or non-numeric versionCode yields -1, which isNewer rejects.
            val remoteCode = json.optInt("versionCode", -1)
            // pageUrl falls back to PAGE_URL when blank, so a successful fetch never returns an
            // empty pageUrl.
            return Info(
                available = isNewer(remoteCode),
                remoteVersionCode = remoteCode,
                remoteVersionName = json.optString("versionName", ""),
                apkUrl = json.optString("apkUrl", ""),
                pageUrl = json.optString("pageUrl", "").ifBlank { PAGE_URL },
                notes = json.optString("releaseNotes", ""),
                publishedAt = json.optString("publishedAt", ""),
                channel = channel
            )
        } finally {
            // Runs on both the return and throw paths, releasing the connection either way.
            conn.disconnect()
        }
    }
}
