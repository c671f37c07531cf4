/*
 * Tests the DeckSimLib plugin end to end through a DeckSimHost that plays the device. Each test
 * builds its own host, whose camera, allow and picks settings decide how pickers, permission
 * dialogs and the settings screen answer. The assertions check the ordered list of emitted
 * signals, the return values of the calls, the DeckSim log, toasts and started activities.
 */
package renrebex.decksim.lib

import android.app.AppOpsManager
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import renrebex.decksim.example.DeckSimHost

@RunWith(RobolectricTestRunner::class)
class DeckSimLibTest {
    /**
     * This is a getter, so the path is read on each use, after the host built inside the test has
     * set up its external volume.
     */
    private val storage get() = Environment.getExternalStorageDirectory().path

    @Test
    fun pluginIsFoundByItsMetaDataWithItsSignals() {
        // Plugins are keyed by getPluginName after the host's init runs loadPlugins on the
        // manifest meta-data.
        val plugin = DeckSimHost().godot.plugins["DeckSimLib"]
        assertTrue(plugin is DeckSimLib)
        assertEquals(
            setOf("image_result", "image_error", "file_found", "dir_found", "permission_granted", "permission_denied"),
            plugin!!.getPluginSignals()!!.map { it!!.name }.toSet()
        )
    }

    @Test
    fun pickedFileIsFound() {
        // The pick has no colon, so the host builds the document ID "primary:Download/deck.json",
        // and the expected signal maps primary onto the external storage directory.
        val host = DeckSimHost(picks = listOf("Download/deck.json"))
        host.call("request_file", "application/json")
        assertEquals(listOf("file_found" to listOf("$storage/Download/deck.json")), host.signals)
    }

    @Test
    fun pickedDirOnPrimaryAndOtherVolumes() {
        val host = DeckSimHost(picks = listOf("Decks"))
        // The call returns true at once, and the folder arrives later as a dir_found signal.
        assertEquals(true, host.call("request_dir"))
        // A pick with a colon is used as the document ID unchanged, so its volume is "1234-5678"
        // and not the primary one.
        host.picks = listOf("1234-5678:Decks/Old")
        host.call("request_dir")
        assertEquals(listOf("dir_found" to listOf("$storage/Decks"), "dir_found" to listOf("storage/1234-5678/Decks/Old")),
            host.signals)
    }

    @Test
    fun cancelledPickEmitsNothing() {
        // Without picks, every picker returns RESULT_CANCELED, and the test expects no signal at
        // all, not even an error.
        val host = DeckSimHost()
        host.call("request_file", "*/*")
        host.call("request_dir")
        host.call("get_gallery_images")
        assertEquals(emptyList<Any>(), host.signals)
    }

    @Test
    fun allFilesAccessFollowsTheSettingsScreen() {
        // The settings screen always returns RESULT_CANCELED. Only the app op, which the host sets
        // from allow, differs between the granted and denied cases.
        val granted = DeckSimHost(allow = true)
        assertEquals(true, granted.call("request_manage_files"))
        assertEquals(listOf("permission_granted"), granted.signals.map { it.first })
        assertEquals(true, granted.call("is_storage_manager"))

        val denied = DeckSimHost(allow = false)
        assertEquals(true, denied.call("request_manage_files"))
        assertEquals(listOf("permission_denied"), denied.signals.map { it.first })

        // When the app op is already allowed, request_manage_files returns false, opens no screen
        // and emits nothing.
        val held = DeckSimHost().apply { setAllFilesAccess(AppOpsManager.MODE_ALLOWED) }
        assertEquals(false, held.call("request_manage_files"))
        assertEquals(emptyList<Any>(), held.signals)
    }

    @Test
    fun deviceFacts() {
        val host = DeckSimHost()
        assertEquals(host.activity.externalCacheDir!!.path, host.call("get_external_cache_dir"))
        assertEquals(host.activity.getExternalFilesDir("Pictures")!!.path, host.call("get_external_dir", "Pictures"))
        assertEquals(35, host.call("get_sdk_int"))
    }

    @Test
    fun messagesGoToTheLogAndToasts() {
        val host = DeckSimHost()
        host.call("debug_message", "dealt")
        assertEquals("dealt", ShadowLog.getLogsForTag("DeckSim").last().msg)
        // The duration goes in as the text "1", as it would from the command line. The toast read
        // back has duration 1, the value of Toast.LENGTH_LONG.
        host.call("toast", "Shuffled", "1")
        assertEquals("Shuffled", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun adsPrivacyScreenIsOpened() {
        val host = DeckSimHost()
        host.call("request_delete_ads")
        // call answers only activities started for a result, so this test reads the plain
        // started-activity queue to find the privacy screen.
        assertEquals("com.google.android.gms.settings.ADS_PRIVACY", shadowOf(host.activity).nextStartedActivity.action)
    }
}
