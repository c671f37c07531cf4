/*
 * Bridges Godot script to Android activities so a game can take camera photos, pick gallery
 * images, pick files or folders and ask for storage access, with results sent back as signals. A
 * script-facing method either starts an activity with a REQUEST_* code or asks for a permission
 * with a PERMISSION_* code. The host later calls onMainActivityResult or
 * onMainRequestPermissionsResult, and on a grant the second one re-runs the original action.
 * Picked images are made upright by cacheRotation and turned into paths by toFilePath. Camera
 * photos go through the _tmpCameraFile temp file and copyWithMediaStore into DCIM/DeckSim, and
 * _tmpCameraFile lives from get_camera_image until the camera result arrives.
 */
package renrebex.decksim.lib

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.collection.ArraySet
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Every call that reaches the activity goes through activity?, so with no activity attached most
 * methods do nothing and emit no signal.
 */
class DeckSimLib(godot: Godot) : GodotPlugin(godot) {
    companion object {
        /**
         * onMainActivityResult uses REQUEST_MIN..REQUEST_MAX (1001..1005) to decide that a non-OK
         * result belongs to this plugin and that the pending camera file should be cleared.
         */
        const val REQUEST_MIN: Int = 1001
        const val REQUEST_GALLERY_IMAGE_ID: Int = 1001
        const val REQUEST_CAMERA_CAPTURE_ID: Int = 1002
        const val REQUEST_FILE: Int = 1003
        const val REQUEST_DIR: Int = 1004
        const val REQUEST_MANAGE_FILES: Int = 1005
        const val REQUEST_MAX: Int = 1005

        /**
         * These codes come back through onMainRequestPermissionsResult, not onMainActivityResult,
         * so PERMISSION_MANAGE_FILES and REQUEST_MANAGE_FILES can share 1005 without being
         * confused.
         */
        const val PERMISSION_MIN: Int = 1005
        const val PERMISSION_MANAGE_FILES: Int = 1005
        const val PERMISSION_IMAGE: Int = 1006
        const val PERMISSION_IMAGES: Int = 1007
        const val PERMISSION_CAMERA: Int = 1008
        const val PERMISSION_MAX: Int = 1008

        const val PUBLISHER_ID: String = "pub-0000000000000000"

        // hex MD5 digest, zero-padded to 32 characters
        fun String.md5(): String {
            // Signum 1 makes BigInteger read the digest as positive, and toString(16) drops
            // leading zeros, so padStart puts them back; a digest starting with byte 0x0a gives 31
            // hex digits, which become "0a…".
            val digest = MessageDigest.getInstance("MD5").digest(toByteArray())
            return BigInteger(1, digest).toString(16).padStart(32, '0')
        }
    }

    /**
     * Set only after the camera activity has been started, and cleared on a non-OK result or once
     * the capture result is handled. It is null if the process was recreated in the meantime.
     */
    private var _tmpCameraFile: File? = null

    // override gdscript singleton name
    override fun getPluginName(): String {
        return "DeckSimLib"
    }

    /**
     * image_result carries a Dictionary with either an "image" path or an "images" dictionary.
     * image_error, file_found and dir_found carry one String each.
     */
    override fun getPluginSignals(): Set<SignalInfo?>? {
        val signals: MutableSet<SignalInfo?> = ArraySet()
        // create non-untyped signals
        signals.add(SignalInfo("image_result", Dictionary::class.java))
        signals.add(SignalInfo("image_error", String::class.java))
        signals.add(SignalInfo("file_found", String::class.java))
        signals.add(SignalInfo("dir_found", String::class.java))
        // create untyped signals
        signals.add(SignalInfo("permission_granted"))
        signals.add(SignalInfo("permission_denied"))
        return signals
    }

    @UsedByGodot
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    fun get_camera_image() {
        // This is false when no activity is attached, so the code then goes to the "No camera"
        // error branch.
        val hasCamera: Boolean =
            activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true
        val granted: Boolean = hasPermission(Manifest.permission.CAMERA)
        // have camera and permission
        if (hasCamera && granted) {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            activity?.let {
                cameraIntent.resolveActivity(it.packageManager)
                val tempFile: File? = try {
                    // The temp file is created in the external cache. If it cannot be created,
                    // image_error is emitted and the camera is not started.
                    File.createTempFile("camera", ".jpg", it.externalCacheDir)
                } catch (e: IOException) {
                    debug_message("Error: File write error to camera.jpg")
                    emitSignal("image_error", "File write error to camera.jpg")
                    null
                }
                tempFile?.let { file ->
                    // Continue only if the File was successfully created
                    // Get the file's content URI from the FileProvider
                    val photoURI: Uri = FileProvider.getUriForFile(
                        it,
                        it.packageName + ".DeckSim_FileProvider",
                        file
                    )
                    // pass the file path
                    debug_message("temp file is " + file.absolutePath + " and URI is " + photoURI)
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The result comes back later through onMainActivityResult, so storing the
                    // file right after this call is still in time for the
                    // REQUEST_CAMERA_CAPTURE_ID branch.
                    it.startActivityForResult(cameraIntent, REQUEST_CAMERA_CAPTURE_ID)
                    _tmpCameraFile = file
                }
            }
        }
        // camera is available but no permission
        else if (hasCamera) {
            // When permission is granted, onMainRequestPermissionsResult calls get_camera_image
            // again with PERMISSION_CAMERA, so the capture starts without another script call.
            activity?.requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        }
        // no camera
        else {
            emitSignal("image_error", "No camera is available.")
        }
    }

    @UsedByGodot
    fun get_gallery_image() {
        // From R on, no runtime read permission is checked here and the picker opens directly.
        // Below R, a missing READ_EXTERNAL_STORAGE grant starts a request whose grant re-enters
        // this method through PERMISSION_IMAGE.
        val granted: Boolean = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            true
        } else {
            hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (!granted) {
            // No permission. Ask it.
            activity?.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_IMAGE
            )
        } else {
            // Permission granted.
            val intent = Intent(Intent.ACTION_PICK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.type = "image/*"
            activity?.startActivityForResult(intent, REQUEST_GALLERY_IMAGE_ID)
        }
    }

    @UsedByGodot
    fun get_gallery_images() {
        val granted: Boolean = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            true
        } else {
            hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (!granted) {
            // No permission. Ask it.
            activity?.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_IMAGES
            )
        } else {
            // Permission granted.
            val intent = Intent(Intent.ACTION_PICK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Multiple selection makes the picker return clipData. It uses the same request code
            // as get_gallery_image, so one result branch handles both a single data uri and a
            // clipData list.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.type = "image/*"
            activity?.startActivityForResult(intent, REQUEST_GALLERY_IMAGE_ID)
        }
    }

    override fun onMainActivityResult(requestCode: Int, result: Int, data: Intent?) {
        super.onMainActivityResult(requestCode, result, data)
        // Any non-OK result with one of this plugin's codes deletes a pending camera file,
        // whatever the code was. For REQUEST_MANAGE_FILES the returned code does not decide the
        // outcome, and access is checked again with is_storage_manager.
        if (result != Activity.RESULT_OK && requestCode in REQUEST_MIN..REQUEST_MAX) {
            debug_message("Clear file " + _tmpCameraFile + ", because of " + requestCode)
            _tmpCameraFile?.let {
                if (it.exists()) {
                    it.delete()
                }
                _tmpCameraFile = null
            }
            when (requestCode) {
                REQUEST_MANAGE_FILES -> {
                    if (is_storage_manager()) {
                        emitSignal("permission_granted")
                    } else {
                        emitSignal("permission_denied")
                    }
                }
            }
            return
        }
        when (requestCode) {
            REQUEST_GALLERY_IMAGE_ID -> {
                if (data == null) return
                debug_message("Received image from gallery")
                // list results
                val resultData = Dictionary()
                // Multi-selection results go into "images" under keys "0".."n-1" plus "count". For
                // three picks the keys are "0","1","2" and "count"=3, so size 4 is logged as 3. An
                // item without a uri gets no key, but itemCount still counts it.
                if (data.clipData != null) {
                    // many images
                    // array of urls
                    val imagesDict = Dictionary()
                    resultData["images"] = imagesDict
                    val count = data.clipData?.itemCount ?: 0
                    // loop through array
                    for (i in 0 until count) {
                        data.clipData?.let {
                            it.getItemAt(i)?.uri?.let { uri ->
                                val targetUri = cacheRotation(uri)
                                val imagePath = toFilePath(targetUri)
                                imagesDict.put(i.toString(), imagePath)
                                debug_message("Add selected image: $imagePath")
                            }
                        }
                    }
                    imagesDict.put("count", count)
                    debug_message("Number of images selected: " + (imagesDict.size - 1))
                } else if (data.data != null) {
                    data.data?.let {
                        // "image" is set only when a path can be resolved. Otherwise an empty
                        // dictionary is still emitted below.
                        toFilePath(cacheRotation(it))?.let { path -> resultData.put("image", path) }
                    }
                    debug_message("Single image selected: " + resultData["image"])
                }
                emitSignal("image_result", resultData)
            }

            REQUEST_CAMERA_CAPTURE_ID -> {
                debug_message("Camera image received, resultCode: $result")
                // save the file to gallery, run a single result function
                // The temp file is unknown when the app process was recreated while the camera ran.
                if (_tmpCameraFile == null) emitSignal("image_error", "Camera file is lost.")
                _tmpCameraFile?.let {
                    // If the temp file is gone, no signal is emitted.
                    if (!it.exists()) return@let
                    // for unique naming, there might be many files: time
                    try {
                        // take the file id without extension
                        val title = SimpleDateFormat(
                            "yyyyMMddHHmmss",
                            Locale.getDefault()
                        ).format(Date())
                        // check the angle needs for rotation
                        val rotation = detectImageRotation(it)
                        // copyWithMediaStore returns either the saved gallery file or, when saving
                        // failed or was not permitted, the temp file itself. Either path is sent
                        // as "image".
                        Uri.fromFile(
                            copyWithMediaStore(it, title, rotation)
                        ).also { u ->
                            u.path?.let {path ->
                                emitSignal("image_result", Dictionary().apply {
                                    put("image", path)
                                })
                            }
                        }
                    } catch (e: IOException) {
                        debug_message("Error: File write error to camera.jpg")
                        emitSignal(
                            "image_error",
                            "File write error to camera.jpg"
                        )
                    }
                }
                // let go of file reference
                _tmpCameraFile = null
            }

            REQUEST_FILE -> {
                // With no data, toFilePath(null) returns null and no signal is emitted.
                val filename = toFilePath(data?.data)
                debug_message("File: $filename, Type: ${data?.type}")
                filename?.let {
                    emitSignal("file_found", it)
                }
            }

            REQUEST_DIR -> {
                val dirname = toFilePath(data?.data)
                debug_message("Dir: $dirname, Type: ${data?.type}")
                dirname?.let {
                    emitSignal("dir_found", it)
                }
            }

            // An OK result from the all-files settings screen is reported as granted without
            // checking again.
            REQUEST_MANAGE_FILES -> {
                emitSignal("permission_granted")
            }
        }
    }

    override fun onMainRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        super.onMainRequestPermissionsResult(requestCode, permissions, grantResults)
        // Requests made with code 0 stop here. These are the WRITE_EXTERNAL_STORAGE requests from
        // request_manage_files and copyWithMediaStore, so they never emit a signal.
        if (requestCode != 0 && grantResults != null) {
            if (requestCode == PERMISSION_MANAGE_FILES && is_storage_manager()) {
                emitSignal("permission_granted")
                return
            }
            // Each request here asks for exactly one permission, so only the first grant result is
            // checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                when (requestCode) {
                    PERMISSION_MANAGE_FILES -> emitSignal("permission_granted")
                    PERMISSION_IMAGE -> get_gallery_image()
                    PERMISSION_IMAGES -> get_gallery_images()
                    PERMISSION_CAMERA -> get_camera_image()
                }
                // This is emitted for every granted code right after the re-run action is started,
                // before that action's own result comes back.
                emitSignal("permission_granted")
            } else {
                toast("Requested action is not permitted.", Toast.LENGTH_SHORT)
                emitSignal("permission_denied")
            }
        }
    }

    @UsedByGodot
    fun request_delete_ads() {
        activity?.apply {
            // It is started without a request code, so no result or signal comes back.
            startActivity(Intent("com.google.android.gms.settings.ADS_PRIVACY"))
        }
    }

    @UsedByGodot
    fun request_manage_files(): Boolean {
        if (is_storage_manager()) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val uri: Uri = Uri.parse("package:${activity?.packageName}")
            activity?.startActivityForResult(
                Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri),
                REQUEST_MANAGE_FILES
            )
        } else {
            debug_message("request write")
            activity?.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        }
        return true
    }

    @UsedByGodot
    fun request_file(mime: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = mime
        activity?.startActivityForResult(intent, REQUEST_FILE)
    }

    @UsedByGodot
    fun request_dir(): Boolean {
        // This always returns true, because opening the picker does not report success or failure.
        // The picked folder arrives later as dir_found.
        activity?.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_DIR)
        return true
    }

    @UsedByGodot
    fun get_external_cache_dir(): String {
        // When the activity or the cache dir is null, toString on the null yields the text "null",
        // not an empty string.
        return activity?.externalCacheDir?.absolutePath.toString()
    }

    @UsedByGodot
    fun get_external_dir(type: String): String {
        // type is the subfolder name passed to getExternalFilesDir, such as
        // Environment.DIRECTORY_PICTURES. A null result also turns into the text "null".
        return activity?.getExternalFilesDir(type)?.absolutePath.toString()
    }

    @UsedByGodot
    fun is_storage_manager(): Boolean {
        // On R and above this means all-files access. Below R, a WRITE_EXTERNAL_STORAGE grant
        // counts as the same thing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        }
        else {
            hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    @UsedByGodot
    fun get_sdk_int(): Int {
        return Build.VERSION.SDK_INT
    }

    @UsedByGodot
    fun debug_message(value: String) {
        Log.d("DeckSim", value)
    }

    @UsedByGodot
    fun toast(message: String, duration: Int) {
        // Toasts must be shown on the UI thread, so the call is posted there and script can call
        // this from any thread.
        activity?.runOnUiThread { Toast.makeText(activity, message, duration).show() }
    }

    /**
     * This is false when no activity is attached.
     */
    private fun hasPermission(permission: String): Boolean =
        activity?.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Get a file path from a Uri. This will get the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param uri The Uri to query.
     */
    @SuppressLint("Recycle")
    private fun toFilePath(uri: Uri?): String? {
        // Check for the freshest data.
        val uriPath: String? = if (uri != null && ContentResolver.SCHEME_CONTENT == uri.scheme) {
            // For content uris, the file path is read from the first row's DATA column.
            try {
                val cursor = activity?.contentResolver?.query(
                    uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null
                )
                if (cursor != null) {
                    cursor.moveToFirst()
                    val path = cursor.getString(0)
                    try {
                        cursor.close()
                    } catch (ex: UnsupportedOperationException) {
                        // ignore
                    }
                    path
                } else {
                    null
                }
            } catch (ex: UnsupportedOperationException) {
                // Providers that reject the query end up here, and the document branch below is
                // tried next.
                null
            }
        } else if (uri != null) {
            // not content scheme, just use path
            uri.path
        } else {
            null
        }
        // else try to check document
        if (uriPath == null) {
            // Only documents and trees from the external storage provider are mapped. Any other
            // authority keeps a null uriPath.
            val isTree = DocumentsContract.isTreeUri(uri)
            // ExternalStorageProvider
            if ((DocumentsContract.isDocumentUri(
                    activity,
                    uri
                ) || isTree) && "com.android.externalstorage.documents" == uri?.authority
            ) {
                val docId: String = if (isTree) {
                    // getTreeDocumentId
                    DocumentsContract.getTreeDocumentId(uri)
                } else {
                    // getDocumentId
                    DocumentsContract.getDocumentId(uri)
                }
                // A docId such as "primary:Download/Deck" becomes the external storage directory
                // plus "/Download/Deck". A volume id such as "ABCD-EF01:Cards" becomes
                // "storage/ABCD-EF01/Cards".
                val split = docId.split(":").toTypedArray()
                val type = split[0]
                debug_message("getPath() docId: " + docId + ", split: " + split.size + ", type: " + type)
                return if ("primary".equals(type, ignoreCase = true)) {
                    if (split.size > 1) {
                        // internal directory
                        Environment.getExternalStorageDirectory()
                            .toString() + "/" + split[1]
                    } else {
                        // /storage/emulated/0
                        Environment.getExternalStorageDirectory().toString()
                    }
                } else {
                    debug_message("non-primary document path: storage/" + docId.replace(":", "/"))
                    // path without leading slash
                    "storage/" + docId.replace(":", "/")
                }
            }
        }
        // This is reached for resolved content and file uris, and for unresolved uris that are not
        // external storage documents, in which case it is null.
        debug_message("URI is converted to: $uriPath")

        return uriPath
    }

    /**
     * Maps a source image to a fixed file in the external cache, named after a hash of its
     * resolved path, so the same source always overwrites the same cache file.
     */
    private fun cacheNameOf(uri: Uri): Uri {
        activity?.run {
            contentResolver?.also { resolver ->
                // going through: content://media/external/images/media/:ID -> /storage/emulated/0/... = /cache/:HASH
                var fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
                val cacheDirPath = externalCacheDir?.absolutePath
                // If the path cannot be resolved, the text "null" is hashed, so every such source
                // shares one cache name.
                val pathHash = toFilePath(uri).toString().md5()
                return Uri.fromFile(
                    File(cacheDirPath, "${pathHash}.${fileExtension}")
                )
            }
        }
        // The source uri is returned unchanged only when the activity or its resolver is null.
        return uri
    }

    private fun saveImageLegacy(file: File, title: String, rotation: Float): File {
        // path of external image storage
        val subDir = Environment.DIRECTORY_DCIM + "/DeckSim"
        // Below O the temp file is returned untouched. The caller uses this path only below Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return file
        }
        val storagePath = Environment.getExternalStoragePublicDirectory(subDir)
        if (!storagePath.isDirectory && !storagePath.mkdirs()) {
            // failed to create a path
            return file
        }
        // /storage/emulated/0/DCIM
        runCatching {
            val targetFile = File("${storagePath.absolutePath}/${title}.jpg")
            val bitmap = BitmapFactory.decodeFile(file.path)
            val targetUri = Uri.fromFile(targetFile)
            if (copyImage(bitmap, targetUri, rotation)) {
                debug_message("Completed file copy to: $subDir/${title}.jpg")
                // The new file is added to the gallery and the temp file removed only after
                // copyImage reports success.
                galleryAddPic(targetFile)
                // Delete the temporary image file
                file.delete()
                return targetFile
            }
        }
        return file
    }

    /**
     * Creates a MediaStore image row under DCIM/DeckSim, writes the rotated JPEG into it, and
     * returns the row's file path, or the original file if any step fails.
     */
    private fun saveImageQ(imageFile: File, title: String, rotation: Float = 0f): File {
        // Add a specific media item.
        val resolver = activity?.contentResolver!!

        val imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        // /storage/emulated/0/DCIM
        val subDir = Environment.DIRECTORY_DCIM + "/DeckSim"
        val imageContents = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, title)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, subDir)
        }
        resolver.also { resolver ->
            var imageUri: Uri? = null
            var result :File? = null
            try {
                imageUri = resolver.insert(imageCollection, imageContents)
                if (imageUri == null) {
                    debug_message("Failed to create new MediaStore record.")
                    return imageFile
                }
                // use closes the output stream on every exit, including the early return.
                resolver.openOutputStream(imageUri).use { stream ->
                    if (stream == null) {
                        debug_message("Failed to get output stream.")
                        return imageFile
                    }

                    // top: this rotation should done before stream writing
                    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    // The bitmap is rotated before compression, so pixels are stored upright and
                    // the EXIF orientation is not carried over.
                    if (bitmap == null || !rotateImage(bitmap, rotation).compress(
                            Bitmap.CompressFormat.JPEG, 100, stream)) {
                        debug_message("Failed to do MediaStore transfer")
                    } else {
                        debug_message("Completed MediaStore transfer, uri=$imageUri -> ${toFilePath(imageUri)}.")
                        imageFile.delete()
                        // The returned File is built from the new row's DATA path, and the temp
                        // file is deleted only on this success branch.
                        result = File(toFilePath(imageUri)!!)
                    }
                }
            } catch (e: IOException) {
                debug_message("Failed to do MediaStore transfer")

                // remove insertion attempt
                imageUri?.let { orphanUri ->
                    resolver.delete(orphanUri, null, null)
                    return imageFile
                }
            }

            // result stays null when decode or compress failed, and the temp file is then returned
            // as it is.
            return result ?: imageFile
        }
    }

    private fun copyImage(bitmap: Bitmap, uri: Uri, rotation: Float): Boolean {
        activity?.run {
            contentResolver?.run {
                val stream = openOutputStream(uri)
                if (stream != null) {
                    // top: this rotation should done before stream writing
                    rotateImage(bitmap, rotation).compress(
                        Bitmap.CompressFormat.JPEG, 100, stream
                    )
                    stream.close()
                    // true means a stream was opened, written and closed. false means no stream
                    // could be obtained.
                    return true
                }
            }
        }
        debug_message("Failed to get output stream.")
        return false
    }

    private fun detectImageRotation(exif: ExifInterface): Float {
        // Flipped, transposed and undefined orientations all map to 0, so only pure 90, 180 and
        // 270 turns are corrected.
        return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }

    // reading EXIF data from a File needs Android 10 (Q)
    private fun detectImageRotation(file: File): Float {
        // Below Q, camera photos are therefore saved without rotation.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0f
        }
        val exif = ExifInterface(file)
        return detectImageRotation(exif)
    }

    // Caches an upright copy of the image when needed and returns its uri
    private fun cacheRotation(uri: Uri): Uri {
        val sdk = Build.VERSION.SDK_INT
        var actualUri = uri
        // This first stream is used only for reading EXIF and is closed by use. Decoding later
        // needs a fresh stream, because this one has been consumed.
        val inputStream = activity?.contentResolver?.openInputStream(uri)
        // only there source is readable
        val rotation = inputStream?.use {
            detectImageRotation(ExifInterface(it))
        } ?: 0f
        // From R on, every picked image is copied into the cache, even when it needs no rotation.
        // Below R, only rotated images are copied, and otherwise the source URI is returned. An
        // image that the decoder cannot read is not copied, and its source URI is returned.
        if (rotation != 0f || sdk >= Build.VERSION_CODES.R) {
            activity?.let {
                it.contentResolver?.run {
                    val stream = openInputStream(uri)
                    if (stream != null) {
                        val bitmap = stream.use { input -> BitmapFactory.decodeStream(input) }
                        if (bitmap != null) {
                            // caching
                            actualUri = cacheNameOf(uri)
                            copyImage(bitmap, actualUri, rotation)
                        }
                    }
                }
            }
        }
        return actualUri
    }

    private fun rotateImage(bitmap: Bitmap, rotation: Float): Bitmap {
        if (rotation == 0f) {
            return bitmap
        }
        val matrix = Matrix()
        // createBitmap with a rotation matrix sizes the result to the rotated bounds, so a 90°
        // turn makes a 4000×3000 bitmap 3000×4000. Filtering smooths the resampling.
        matrix.postRotate(rotation)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun copyWithMediaStore(file: File, title: String, rotation: Float = 0f): File {
        val sdk = Build.VERSION.SDK_INT
        // From R on, no write permission is checked. Q and above go through MediaStore, and below
        // Q through a direct file copy.
        if (sdk >= Build.VERSION_CODES.R
            || hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (sdk >= Build.VERSION_CODES.Q) {
                return saveImageQ(file, title, rotation)
            }
            return saveImageLegacy(file, title, rotation)
        } else {
            // Code 0 is ignored by onMainRequestPermissionsResult, so granting it does not retry
            // the save. The photo stays at the temp path that is returned.
            activity?.requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0
            )
            toast("Without write permissions, picture is saved to $file", Toast.LENGTH_LONG)
            return file
        }
    }

    private fun galleryAddPic(file: File) {
        activity?.run {
            debug_message("Add to gallery images: " + file.absolutePath)
            debug_message("Try again: " + Uri.fromFile(file.absoluteFile))
            // The file is both scanned directly and announced by broadcast, so the gallery indexes
            // the new DCIM file.
            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null, null)
            sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file.absoluteFile)))
        }
    }

}
