/*
 * Runs one DeckSimLib method, named on the command line, through a DeckSimHost whose camera,
 * permission answers and picks also come from system properties. It then prints everything the
 * call left behind: log lines under the tag DeckSim, each emitted signal with its arguments,
 * activities started without a result, the latest toast and the return value. Signals that carry a
 * Dictionary also get the size and type of every image file the Dictionary names.
 */
package renrebex.decksim.example

import android.graphics.BitmapFactory
import java.io.File
import org.godotengine.godot.Dictionary
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start: one call of the DeckSimLib singleton under Godot's host, with the device's answers
 * given on the command line:
 * mvn -q test -Dtest=DeckSimExample -Dcall=METHOD [-Dargs=A,B] [-Dcamera=false] [-Dallow=false] [-Dpicks=P,Q]
 */
@RunWith(RobolectricTestRunner::class)
class DeckSimExample {
    @Test
    fun start() {
        val host = DeckSimHost(
            camera = System.getProperty("camera", "true").toBoolean(),
            allow = System.getProperty("allow", "true").toBoolean(),
            picks = System.getProperty("picks", "").split(",").filter { it.isNotEmpty() }
        )
        // Splitting an empty property gives one empty string, and the filter drops it, so leaving
        // out -Dargs passes no arguments and leaving out -Dpicks makes every picker cancel.
        val args = System.getProperty("args", "").split(",").filter { it.isNotEmpty() }
        // A missing -Dcall fails here through the !! operator. Every argument is passed as text,
        // and the host's Godot turns it into an int where the method's parameter is an int.
        val result = host.call(System.getProperty("call")!!, *args.toTypedArray())
        ShadowLog.getLogsForTag("DeckSim").forEach { println("log DeckSim: ${it.msg}") }
        host.signals.forEach { (signal, values) ->
            println("signal $signal${values.joinToString(", ", ": ")}")
            values.filterIsInstance<Dictionary>().forEach { printImages(it) }
        }
        val shadowActivity = shadowOf(host.activity)
        // Drains the shadow's queue of started activities until it returns null, so each one is
        // printed once.
        generateSequence { shadowActivity.nextStartedActivity }.forEach { println("started: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        println("return: $result")
    }

    // the size of each image file that a result names
    private fun printImages(dictionary: Dictionary) {
        // Recurses into nested Dictionaries, such as the "images" entry of get_gallery_images with
        // its numbered paths, and skips values that are neither a Dictionary nor a path to an
        // existing file, such as "count".
        dictionary.values.forEach { value ->
            if (value is Dictionary) printImages(value)
            if (value is String && File(value).isFile) {
                // With inJustDecodeBounds set, decodeFile reads only the header and fills
                // outWidth, outHeight and outMimeType instead of building a bitmap.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(value, options)
                println("  $value: ${options.outWidth}x${options.outHeight} ${options.outMimeType}")
            }
        }
    }
}
