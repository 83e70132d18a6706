// Stands in for the system media provider (authority "media") that MediaStore.Images.Media.insertImage writes to.
package com.talvalia.stickerstoreindia.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Keeps inserted rows in memory and each row's image as a file under the app's cache directory; the
 * uris handed out are content://media/external/images/media/<n>.
 */
class MediaStoreProvider : ContentProvider() {

    companion object {
        /** The file of the image written last, or null when none was written since onCreate. */
        var lastImage: File? = null
    }

    val rows = mutableMapOf<Long, ContentValues>()
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.cacheDir, "media").apply { mkdirs() }
        lastImage = null
        return true
    }

    /**
     * The row's streams go through Robolectric's resolver rather than openFile: closing a provider's
     * file descriptor there needs java.io opened to reflection, which Java 17 refuses by default.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values ?: ContentValues())
        val item = ContentUris.withAppendedId(uri, id)
        val file = File(dir, id.toString())
        val resolver = shadowOf(context!!.contentResolver)
        resolver.registerOutputStreamSupplier(item) { lastImage = file; FileOutputStream(file) }
        resolver.registerInputStreamSupplier(item) { FileInputStream(file) }
        return item
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        File(dir, id.toString()).delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri) = "image/jpeg"
}
