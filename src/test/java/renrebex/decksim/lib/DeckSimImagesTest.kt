package renrebex.decksim.lib

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import renrebex.decksim.example.DeckSimHost
import renrebex.decksim.lib.DeckSimLib.Companion.md5

@RunWith(RobolectricTestRunner::class)
class DeckSimImagesTest {
    // each test is a new app process with new cache dirs: FileProvider forgets the roots it kept
    @Before
    fun newProcess() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    // a 40x20 JPEG, red on its left half and blue on its right, with this EXIF orientation
    private fun photo(orientation: Int): String {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        for (x in 0 until 40) for (y in 0 until 20) bitmap.setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
        val file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file.path
    }

    // a .jpg file that the decoder cannot read
    private fun notAPicture() =
        File.createTempFile("text", ".jpg", RuntimeEnvironment.getApplication().cacheDir).apply { writeText("no picture") }

    // width, height and whether the red half is at (x, y)
    private fun assertPicture(path: String, width: Int, height: Int, x: Int, y: Int) {
        val bitmap = BitmapFactory.decodeFile(path)
        assertEquals(width to height, bitmap.width to bitmap.height)
        val pixel = bitmap.getPixel(x, y)
        assertTrue("red at $x,$y", Color.red(pixel) > 200 && Color.blue(pixel) < 60)
    }

    private fun cameraTempFiles(host: DeckSimHost) =
        host.activity.externalCacheDir!!.listFiles { f -> f.name.startsWith("camera") }!!.toList()

    @Test
    fun cameraPhotoIsAskedForTakenTurnedAndSaved() {
        val host = DeckSimHost(picks = listOf(photo(ExifInterface.ORIENTATION_ROTATE_90)))
        host.call("get_camera_image")
        assertEquals(listOf("permission_granted", "image_result"), host.signals.map { it.first })
        val path = (host.signals[1].second[0] as Dictionary)["image"] as String
        assertTrue(path, path.contains("/DCIM/DeckSim/"))
        assertPicture(path, 20, 40, 10, 5)
        assertEquals(emptyList<File>(), cameraTempFiles(host))
    }

    @Test
    fun cameraWithoutCameraPermissionOrCapture() {
        assertEquals(listOf("image_error" to listOf("No camera is available.")),
            DeckSimHost(camera = false).apply { call("get_camera_image") }.signals)

        assertEquals(listOf("permission_denied" to emptyList<Any>()),
            DeckSimHost(allow = false).apply { call("get_camera_image") }.signals)
        assertEquals("Requested action is not permitted.", ShadowToast.getTextOfLatestToast())

        val cancelled = DeckSimHost().apply { call("get_camera_image") }
        assertEquals(listOf("permission_granted"), cancelled.signals.map { it.first })
        assertEquals(emptyList<File>(), cameraTempFiles(cancelled))

        // the app process was recreated while the camera app ran: the new plugin gets the capture
        val recreated = DeckSimHost().apply { godot.onActivityResult(DeckSimLib.REQUEST_CAMERA_CAPTURE_ID, Activity.RESULT_OK, null) }
        assertEquals(listOf("image_error" to listOf("Camera file is lost.")), recreated.signals)

        // the camera app writes no picture: the temp file is handed on
        val unreadable = DeckSimHost(picks = listOf(notAPicture().path)).apply { call("get_camera_image") }
        assertEquals(cameraTempFiles(unreadable).single().path, (unreadable.signals.last().second[0] as Dictionary)["image"])
    }

    @Test
    fun galleryImageIsCachedUnderTheMd5OfItsPath() {
        val source = File(photo(ExifInterface.ORIENTATION_NORMAL))
        val host = DeckSimHost(picks = listOf(source.path))
        host.call("get_gallery_image")
        val path = (host.signals.single().second[0] as Dictionary)["image"] as String
        // the gallery keeps the picture in Pictures, and the media store answers with that path
        val galleryPath = File(Environment.getExternalStorageDirectory(), "Pictures/${source.name}").path
        assertEquals(File(host.activity.externalCacheDir, galleryPath.md5() + ".jpg").path, path)
        assertPicture(path, 40, 20, 5, 10)

        // a file that the decoder cannot read is handed on from the gallery, not cached
        val text = notAPicture()
        host.picks = listOf(text.path)
        host.call("get_gallery_image")
        assertEquals(File(Environment.getExternalStorageDirectory(), "Pictures/${text.name}").path,
            (host.signals.last().second[0] as Dictionary)["image"])
    }

    @Test
    fun galleryImagesAreNumberedAndCounted() {
        val host = DeckSimHost(picks = listOf(photo(ExifInterface.ORIENTATION_NORMAL), photo(ExifInterface.ORIENTATION_ROTATE_90)))
        host.call("get_gallery_images")
        val images = (host.signals.single().second[0] as Dictionary)["images"] as Dictionary
        assertEquals(setOf("0", "1", "count"), images.keys)
        assertEquals(2, images["count"])
        assertPicture(images["0"] as String, 40, 20, 5, 10)
        assertPicture(images["1"] as String, 20, 40, 10, 5)
    }

    @Test
    fun exifOrientationTurnsThePicture() {
        val host = DeckSimHost()
        // orientation to the size and a point on the red half after turning
        mapOf(
            ExifInterface.ORIENTATION_NORMAL to listOf(40, 20, 5, 10),
            ExifInterface.ORIENTATION_ROTATE_90 to listOf(20, 40, 10, 5),
            ExifInterface.ORIENTATION_ROTATE_180 to listOf(40, 20, 35, 10),
            ExifInterface.ORIENTATION_ROTATE_270 to listOf(20, 40, 10, 35)
        ).forEach { (orientation, expected) ->
            host.picks = listOf(photo(orientation))
            host.call("get_gallery_image")
            val path = (host.signals.last().second[0] as Dictionary)["image"] as String
            assertPicture(path, expected[0], expected[1], expected[2], expected[3])
        }
    }
}
