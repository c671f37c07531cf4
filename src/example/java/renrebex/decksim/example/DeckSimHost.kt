package renrebex.decksim.example

import android.app.Activity
import android.app.AppOpsManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap
import java.io.File
import mediastore.MediaStoreProvider
import org.godotengine.godot.Godot
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowEnvironment

/**
 * Godot's host for the DeckSimLib singleton under Robolectric, and the device's part: the camera
 * app, the gallery, the file and folder pickers, the permission dialog and the settings screen.
 * [camera]: the device has a camera. [allow]: the permission dialog and the all-files settings
 * screen grant. [picks]: what the camera app writes (a JPEG), the images in the gallery, the
 * picked file or the picked folder ("volume:path", or a path on the primary volume); none cancels.
 */
class DeckSimHost(
    camera: Boolean = true,
    private val allow: Boolean = true,
    var picks: List<String> = emptyList()
) {
    companion object {
        const val EXTERNAL_DOCUMENTS = "com.android.externalstorage.documents"
    }

    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val godot = Godot(activity)
    val signals = ArrayList<Pair<String, List<Any>>>()
    private val shadowActivity: ShadowActivity = shadowOf(activity)
    private var answered: ShadowActivity.PermissionsRequest? = null

    init {
        val packageManager = shadowOf(activity.packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
        // the external storage documents provider, as a phone declares it
        packageManager.addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE), ResolveInfo().apply {
            providerInfo = ProviderInfo().apply { authority = EXTERNAL_DOCUMENTS }
        })
        // the primary external volume, without all-files access at first
        ShadowEnvironment.addExternalDir("emulated")
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        godot.signalListener = { _, signal, args -> signals.add(signal to args.toList()) }
        godot.loadPlugins()
    }

    // calls the singleton's method as GDScript does, then plays the device until nothing waits
    fun call(method: String, vararg args: Any?): Any? {
        val result = godot.callPlugin("DeckSimLib", method, *args)
        while (true) {
            val request = shadowActivity.lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                answerPermission(request)
                continue
            }
            val started = shadowActivity.nextStartedActivityForResult ?: break
            val (resultCode, data) = answer(started.intent)
            godot.onActivityResult(started.requestCode, resultCode, data)
        }
        return result
    }

    private fun answerPermission(request: ShadowActivity.PermissionsRequest) {
        val permissions = request.requestedPermissions
        if (allow) shadowOf(activity.application).grantPermissions(*permissions)
        val grant = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        godot.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { grant })
    }

    private fun answer(intent: Intent): Pair<Int, Intent?> {
        if (intent.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) {
            setAllFilesAccess(if (allow) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
            // the settings screen sets no result
            return Activity.RESULT_CANCELED to null
        }
        if (picks.isEmpty()) return Activity.RESULT_CANCELED to null
        return Activity.RESULT_OK to when (intent.action) {
            MediaStore.ACTION_IMAGE_CAPTURE -> {
                val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                activity.contentResolver.openOutputStream(output)!!.use { File(picks[0]).inputStream().copyTo(it) }
                null
            }
            Intent.ACTION_PICK -> {
                val uris = picks.map { addToGallery(File(it)) }
                if (uris.size == 1) Intent().setData(uris[0]) else Intent().apply {
                    clipData = ClipData.newRawUri("images", uris[0])
                    uris.drop(1).forEach { clipData!!.addItem(ClipData.Item(it)) }
                }
            }
            Intent.ACTION_GET_CONTENT ->
                Intent().setData(DocumentsContract.buildDocumentUri(EXTERNAL_DOCUMENTS, documentId(picks[0])))
            Intent.ACTION_OPEN_DOCUMENT_TREE ->
                Intent().setData(DocumentsContract.buildTreeDocumentUri(EXTERNAL_DOCUMENTS, documentId(picks[0])))
            else -> return Activity.RESULT_CANCELED to null
        }
    }

    // the app op behind all-files access, which the settings screen sets
    fun setAllFilesAccess(mode: Int) {
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, mode
        )
    }

    private fun documentId(pick: String) = if (":" in pick) pick else "primary:$pick"

    // the gallery holds the file as a row of the media store
    private fun addToGallery(file: File): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.nameWithoutExtension)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        activity.contentResolver.openOutputStream(uri)!!.use { file.inputStream().copyTo(it) }
        return uri
    }
}
