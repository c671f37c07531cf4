// Stand-in for the device's media store: the ContentProvider behind the authority "media"
// (MediaStore.Images.Media.EXTERNAL_CONTENT_URI), keeping real rows and their files under
// external storage. Only what the plugin's jobs reach.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private class Row(val file: File, val mimeType: String?)

    private val rows = HashMap<Long, Row>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    // makes the row and its file <RELATIVE_PATH>/<DISPLAY_NAME>.jpg
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val dir = File(
            Environment.getExternalStorageDirectory(),
            values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_PICTURES
        )
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val file = File(dir, "$name.jpg")
        file.createNewFile()
        val id = nextId++
        rows[id] = Row(file, values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        return ContentUris.withAppendedId(uri, id)
    }

    private fun rowOf(uri: Uri): Row? = rows[ContentUris.parseId(uri)]

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        val row = rowOf(uri) ?: return null
        // This stub returns only the DATA column for any projection and ignores selection, unlike
        // the platform media store, which answers with the requested columns.
        return MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(row.file.path)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val row = rowOf(uri) ?: return null
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rowOf(uri)?.mimeType

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        row.file.delete()
        return 1
    }

    /**
     * In this stub, updates change nothing and report 0 rows, unlike the platform media store,
     * which updates matching rows.
     */
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = 0
}
