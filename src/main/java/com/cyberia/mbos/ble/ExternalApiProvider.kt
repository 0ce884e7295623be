package com.cyberia.mbos.ble

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * [ExternalApi] 的宿主：别的应用用 ContentResolver.call 调用本应用。
 *
 * authority 为 `com.cyberia.mbos.api`（字符串 dev_api_authority），例如：
 *   adb shell content call --uri content://com.cyberia.mbos.api --method status
 *   adb shell content call --uri content://com.cyberia.mbos.api --method send --arg "SCROLL:HI"
 * 返回 [ExternalApi.toBundle] 的 Bundle（ok / reason / sent）。只有 call 一个入口，不提供数据表。
 */
class ExternalApiProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context ?: return null
        val r = ExternalApi.dispatch(ctx, method, arg, { ConnectionHub.isConnected() }, { ConnectionHub.send(it) })
        return ExternalApi.toBundle(r)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int = 0
}
