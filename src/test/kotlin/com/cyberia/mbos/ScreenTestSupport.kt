package com.cyberia.mbos

import android.app.Activity
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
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
 * The board's MICROBIT drive as the document-tree picker hands it over: a documents provider over
 * a temp folder. Document ids are "root" and "root/<name>". [refuseCreate] makes every create fail.
 */
class DriveProvider : DocumentsProvider() {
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
            .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
    }

    private fun cursor(p: Array<out String>?) = MatrixCursor(p ?: arrayOf(
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
        Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED))

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf())
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        cursor(projection).also { row(it, documentId) }
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        cursor(projection).also { c -> dir.listFiles().orEmpty().forEach { row(c, "$ROOT/${it.name}") } }
    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        creates++
        if (refuseCreate) throw java.io.FileNotFoundException("drive is read-only")
        File(dir, displayName).createNewFile()
        return "$ROOT/$displayName"
    }
    override fun deleteDocument(documentId: String) { file(documentId).delete() }
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        const val AUTHORITY = "test.microbit.drive"
        const val ROOT = "root"
        lateinit var dir: File

        /** Mounts a fresh empty drive and returns the provider with the tree Uri the picker would return. */
        fun mount(): Pair<DriveProvider, Uri> {
            dir = kotlin.io.path.createTempDirectory("microbit").toFile()
            val info = ProviderInfo().apply {
                authority = AUTHORITY; exported = true; grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            val p = Robolectric.buildContentProvider(DriveProvider::class.java).create(info).get()
            return p to DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}
