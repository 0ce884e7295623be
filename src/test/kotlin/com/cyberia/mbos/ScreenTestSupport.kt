package com.cyberia.mbos

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Shared by the screen tests: follow the app's own links, wait for worker threads, read dialogs. */
object ScreenTestSupport {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * FileProvider keeps its roots in a static cache keyed by authority; each test has its own
     * temp folders, so the roots of an earlier test must go before a share is tried.
     */
    fun resetFileProvider() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A micro:bit on the OTG port, as UsbManager lists it (VID 0x0D28, PID 0x0204). */
    fun plugMicrobit(ctx: android.content.Context) {
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "9904" }
        val cfg = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(arrayOf()) }
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0D28, 0x0204, 0, 0, 0, "ARM", "BBC micro:bit",
            "1.0", arrayOf(cfg), "9904", false, false, false, false, false).build(serial)
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dev, true)
    }

    /** Clicks [viewId] on [from] and opens the screen it started, as the system would. */
    fun <T : Activity> follow(from: Activity, viewId: Int, cls: Class<T>): ActivityController<T> {
        from.findViewById<android.view.View>(viewId).performClick()
        idle()
        val next = shadowOf(from).nextStartedActivity
        check(next.component?.className == cls.name) { "started ${next.component} instead of ${cls.name}" }
        return Robolectric.buildActivity(cls, next).setup()
    }

    /** Runs the main looper until [cond] holds (worker threads post their results to it). */
    fun waitFor(timeoutMs: Long = 15_000, what: () -> Any? = { null }, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out: ${what()}" }
            Thread.sleep(20)
        }
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** All text a dialog shows: title, message and any text views in its custom view. */
    fun dialogText(d: AlertDialog = latestDialog()): String {
        val out = StringBuilder()
        fun walk(v: android.view.View) {
            if (v is TextView) out.append(v.text).append('\n')
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
        return out.toString()
    }
}

/**
 * The board's MICROBIT drive as the document-tree picker hands it over: a provider of a document
 * tree over a temp folder, answering the resolver calls DocumentFile makes (Robolectric's resolver
 * queries providers in the pre-O form, which DocumentsProvider refuses). Document ids are "root"
 * and "root/<name>". [refuseCreate] makes every create fail.
 */
class DriveProvider : ContentProvider() {
    var refuseCreate = false
    var creates = 0

    override fun onCreate() = true

    private fun file(id: String) = if (id == ROOT) dir else File(dir, id.removePrefix("$ROOT/"))

    private fun row(c: MatrixCursor, id: String) {
        val f = file(id)
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
            .add(Document.COLUMN_DISPLAY_NAME, if (id == ROOT) "MICROBIT" else f.name)
            .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
            .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE or Document.FLAG_DIR_SUPPORTS_CREATE)
            .add(Document.COLUMN_SIZE, f.length())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val c = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE))
        val id = DocumentsContract.getDocumentId(uri)
        if (uri.lastPathSegment == "children") dir.listFiles().orEmpty().sorted().forEach { row(c, "$ROOT/${it.name}") }
        else if (file(id).exists()) row(c, id)
        return c
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val out = Bundle()
        when (method) {
            "android:createDocument" -> {
                creates++
                if (!refuseCreate) {
                    val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
                    File(dir, name).createNewFile()
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, "$ROOT/$name"))
                }
            }
            "android:deleteDocument" -> file(DocumentsContract.getDocumentId(uri)).delete()
        }
        return out
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "test.microbit.drive"
        const val ROOT = "root"
        lateinit var dir: File

        /** Mounts a fresh empty drive and returns the provider with the tree Uri the picker would return. */
        fun mount(): Pair<DriveProvider, Uri> {
            dir = kotlin.io.path.createTempDirectory("microbit").toFile()
            val p = Robolectric.buildContentProvider(DriveProvider::class.java).create(AUTHORITY).get()
            return p to DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}
