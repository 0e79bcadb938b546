/*
 * Robolectric tests that drive the app's WebViewFragment through its WebViewClient, download
 * listener and WebChromeClient, and check the intents, downloads, permission requests, dialogs and
 * toasts that result. Each test starts a fresh LaunchedApp. Queued downloads are read back from
 * the shadow DownloadManager, and permission prompts are answered by answerPermission the way the
 * system would. Apps that handle intents exist only after installHandler registers them, so some
 * tests install handlers one at a time to push the code under test onto each of its branches in
 * turn.
 */
package de.dalravo.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Under Robolectric, framework calls land on shadows that record started intents, permission
 * requests, downloads and toasts, so the tests can read them back instead of seeing real effects.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadShareCameraArchiveTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * This shadow is shared by every LaunchedApp within one test, so the rationale flags set on it
     * persist from one case to the next.
     */
    private val packageManager = shadowOf(application.packageManager)
    /**
     * A getter, so each access fetches the shadow of the current DownloadManager service.
     */
    private val downloads get() = shadowOf(application.getSystemService(DownloadManager::class.java))

    /**
     * Runs before every test, ahead of the app start, so the paths that the app and FileProvider
     * compute match the folders this test creates.
     */
    @Before
    fun alignStorageAsOnADevice() {
        // Robolectric roots the public folders apart from external storage; a device has them inside.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // FileProvider keeps its roots in a static cache, which would outlive this test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Marks permissions as held by the application, so a later permission check passes and no
     * request is made for them.
     */
    private fun grant(vararg permissions: String) = shadowOf(application).grantPermissions(*permissions)

    /** Answers the latest permission request, as the system's permission dialog would. */
    private fun answerPermission(app: LaunchedApp, granted: Boolean) {
        // Takes the request most recently recorded by the activity's shadow, so a test must
        // trigger a request before calling this.
        val request = shadowOf(app.activity).lastRequestedPermission
        // Grants before delivering the result, so code that checks the permission again inside
        // onRequestPermissionsResult finds it held.
        if (granted) grant(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result; a request for storage alone gets an
        // array of size one.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /**
     * Uses requestCount minus one as the index of the latest request; with three requests queued,
     * that is 2.
     */
    private fun lastDownload() = shadowOf(downloads.getRequest(downloads.requestCount - 1L))

    @Test
    fun shareLinkOpensAChooserForTheUrl() {
        val app = LaunchedApp()
        // follow returns true when the client handles the link itself instead of letting the
        // WebView load it.
        assertTrue(app.follow("https://app.dalravo.de/video/7/share"))
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text drops the trailing /share segment, so .../video/7/share becomes
        // .../video/7.
        assertEquals("https://app.dalravo.de/video/7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadsAreQueuedWithTheirTypeAndAToast() {
        val app = LaunchedApp()
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The user agent and Content-Disposition are empty, so only the URL and the MIME type
        // decide how the download is queued.
        shadowOf(app.webView).downloadListener.onDownloadStart("https://app.dalravo.de/a.zip", "", "", "application/zip", 1)
        assertEquals("https://app.dalravo.de/a.zip", lastDownload().uri.toString())
        assertEquals("application/zip", lastDownload().mimeType)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, lastDownload().notificationVisibility)
        assertEquals(app.string(R.string.download_message_toast), ShadowToast.getTextOfLatestToast())

        // Following a link to a .pdf queues a download, and its type comes from the extension
        // because no MIME type is given.
        assertTrue(app.follow("https://app.dalravo.de/docs/b.pdf"))
        assertEquals("application/pdf", lastDownload().mimeType)

        // A URL on the asset host is rewritten onto download_url: the path after assets/www/ is
        // kept, so .../assets/www/docs/c.txt becomes download_url plus docs/c.txt.
        shadowOf(app.webView).downloadListener.onDownloadStart(
            "https://appassets.androidplatform.net/assets/www/docs/c.txt", "", "", "", 1)
        assertEquals(app.string(R.string.download_url) + "docs/c.txt", lastDownload().uri.toString())
        // With an empty MIME type, no type is set on the request.
        assertNull(lastDownload().mimeType)
        // Three requests: the zip, the pdf and the txt, in that order.
        assertEquals(3, downloads.requestCount)
    }

    @Test
    fun videoDownloadsGoToTheAppsMoviesFolder() {
        val app = LaunchedApp()
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.webView).downloadListener.onDownloadStart("https://app.dalravo.de/video/7/download", "", "", "video/mp4", 1)
        val title = lastDownload().title.toString()
        // The title is built from the time of the download, as digit groups shaped like
        // year-month-day_hour-minute, with .mp4 appended.
        assertTrue(title, title.matches(Regex("""\d{4}-\d{2}-\d{2}_\d{2}-\d{2}\.mp4""")))
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // The file lands in Movies/<app_name>/<title>; the path matches only because the @Before
        // step placed the public folders inside external storage.
        assertEquals(File(movies, "${app.string(R.string.app_name)}/$title"), File(lastDownload().destination.path))
        assertEquals(app.string(R.string.download_video_message_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadAsksForStorageAndDownloadsOnceGranted() {
        val app = LaunchedApp()
        shadowOf(app.webView).downloadListener.onDownloadStart("https://app.dalravo.de/a.zip", "", "", "application/zip", 1)
        // Without the storage permission nothing is queued yet; the download waits on the request.
        assertEquals(0, downloads.requestCount)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())

        // Granting resumes the waiting download with its original URL and type.
        answerPermission(app, granted = true)
        assertEquals("https://app.dalravo.de/a.zip", lastDownload().uri.toString())
        assertEquals("application/zip", lastDownload().mimeType)
    }

    @Test
    fun deniedPermissionsAskAgainOpenSettingsOrExit() {
        // Each permission denied with a rationale, then for good, with the titles of its dialogs.
        val cases = listOf(
            Triple(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.storage_permission_title, R.string.storage_permission_denied_title),
            Triple(Manifest.permission.CAMERA, R.string.camera_permission_title, R.string.camera_permission_denied_title))
        // Four runs: storage and camera, each denied once while a rationale should be shown and
        // once when it should not.
        for ((permission, title, deniedTitle) in cases) {
            for (rationale in listOf(true, false)) {
                val app = LaunchedApp()
                val uploads = mutableListOf<Array<Uri>?>()
                // The camera is requested by a file input, and storage by following a link to a
                // pdf.
                if (permission == Manifest.permission.CAMERA) {
                    app.chrome.onShowFileChooser(app.webView, { uploads += it }, FileChooser)
                } else {
                    app.follow("https://app.dalravo.de/a.pdf")
                }
                // Set before the denial arrives, because the code reads this flag while handling
                // the result to pick the dialog's title and its positive action.
                packageManager.setShouldShowRequestPermissionRationale(permission, rationale)
                answerPermission(app, granted = false)
                val dialog = shownDialog()
                assertEquals(app.string(if (rationale) title else deniedTitle), shadowOf(dialog).title.toString())

                // Kept before the click so that a new request can be told apart from this one by
                // identity.
                val asked = shadowOf(app.activity).lastRequestedPermission
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                // Runs the handlers posted by the click before the results are checked.
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(dialog.isShowing)
                if (rationale) {
                    val again = shadowOf(app.activity).lastRequestedPermission
                    // With a rationale, the positive button asks again for the same single
                    // permission.
                    assertTrue(again !== asked)
                    assertEquals(listOf(permission), again.requestedPermissions.toList())
                } else {
                    val settings = shadowOf(app.activity).nextStartedActivity
                    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
                    // Without a rationale, the positive button opens this app's page in the system
                    // settings.
                    assertEquals("package:de.dalravo.app", settings.dataString)
                    // The file input that asked for the camera is answered with no file.
                    if (permission == Manifest.permission.CAMERA) assertEquals(listOf(null), uploads)
                }
            }
        }
        // The shared rationale flag for storage is still false from the loop, so this denial shows
        // the denied-for-good dialog, and its negative button finishes the activity.
        val app = LaunchedApp()
        app.follow("https://app.dalravo.de/a.pdf")
        answerPermission(app, granted = false)
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun fileInputTakesAPhotoIntoTheProvidersPicturesFolder() {
        val app = LaunchedApp()
        val uploads = mutableListOf<List<Uri>?>()
        val upload = ValueCallback<Array<Uri>> { uploads += it?.toList() }

        // Returning true means the fragment keeps the callback and answers it later.
        assertTrue(app.chrome.onShowFileChooser(app.webView, upload, FileChooser))
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        // Without a camera app the file input gets no file.
        answerPermission(app, granted = true)
        // Exactly one null answer reached the callback, so the input is released and not left
        // waiting.
        assertEquals(listOf(null), uploads)

        installHandler("camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
        // The camera permission was already granted above, so this second call starts the capture
        // intent directly.
        app.chrome.onShowFileChooser(app.webView, upload, FileChooser)
        val capture = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI points into the app's FileProvider under its pictures root.
        assertEquals("content://de.dalravo.app.provider/", photo.toString().substringBefore("pictures/"))
        val file = File(app.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.lastPathSegment!!)
        // The .jpg file already exists in the app's external Pictures folder before the camera
        // returns.
        assertTrue(file.path, file.isFile && file.name.endsWith(".jpg"))

        // RESULT_OK with no data still delivers the photo, because the fragment kept the output
        // URI it passed in.
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null)
        app.chrome.onShowFileChooser(app.webView, upload, FileChooser)
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Three answers in order: no camera app, the taken photo, then a cancelled capture.
        assertEquals(listOf(null, listOf(photo), null), uploads)
    }

    /** The archive intent in the chooser last started for a result. */
    private fun startedArchive(app: LaunchedApp): Intent =
        shadowOf(app.activity).nextStartedActivityForResult.intent.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun archiveOpensTheMoviesFolderAndPlaysThePickedVideo() {
        // Installed before the app starts, so the first archive link already finds a document
        // picker.
        installHandler("files", IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply { addDataScheme("content") })
        val app = LaunchedApp()
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // The provider URI for the Movies folder under the external root.
        val provider = "content://de.dalravo.app.provider/external/${movies.name}"

        // Before the first video download the app's folder is missing, so Movies itself is opened.
        assertTrue(app.follow("https://app.dalravo.de/archive"))
        val first = shadowOf(app.activity).nextStartedActivityForResult.intent
        val document = first.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.action)
        assertEquals(provider, document.dataString)
        // The folder is set both as the intent's data and as the picker's initial location.
        assertEquals(provider, document.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI).toString())
        // Closed without a pick: nothing is played.
        shadowOf(app.activity).receiveResult(first, Activity.RESULT_CANCELED, null)
        // A cancelled pick starts no player.
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)

        // Once the app's own folder exists, the archive opens that folder instead of Movies.
        assertTrue(File(movies, app.string(R.string.app_name)).mkdirs())
        app.follow("https://app.dalravo.de/archive")
        val chooser = shadowOf(app.activity).nextStartedActivityForResult.intent
        val archive = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("$provider/${app.string(R.string.app_name)}", archive.dataString)

        val video = Uri.parse("content://org.example.files/video/1")
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(video))
        val player = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals(video, player.data)
        assertEquals("video/*", player.type)
        // Only the read-grant bit is tested; other flags on the intent may be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, player.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Back from the player, the archive opens again.
        shadowOf(app.activity).receiveResult(player, Activity.RESULT_CANCELED, null)
        // Returning from the player reopens the archive, whatever the player's result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, startedArchive(app).action)
    }

    @Test
    fun archiveFallsBackInOrderWhenNoDocumentPickerExists() {
        val app = LaunchedApp()
        app.follow("https://app.dalravo.de/archive")
        // With no app able to show videos, nothing is started.
        assertNull(shadowOf(app.activity).nextStartedActivity)

        installHandler("player", IntentFilter(Intent.ACTION_VIEW, "video/*"))
        app.follow("https://app.dalravo.de/archive")
        val view = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/*", view.type)

        installHandler("picker", IntentFilter(Intent.ACTION_GET_CONTENT, "video/*").apply { addCategory(Intent.CATEGORY_OPENABLE) })
        app.follow("https://app.dalravo.de/archive")
        // Once a GET_CONTENT picker exists it takes priority over ACTION_VIEW and is started for a
        // result.
        assertEquals(Intent.ACTION_GET_CONTENT, startedArchive(app).action)

        // Each handler installed here outranks the ones before it, so the downloads view is chosen
        // over GET_CONTENT and ACTION_VIEW; OPEN_DOCUMENT, from the test above, comes before all
        // of them.
        installHandler("downloads", IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS))
        app.follow("https://app.dalravo.de/archive")
        val downloadsView = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, downloadsView.action)
    }
}

/** A file input's parameters; the fragment offers the camera whatever they ask for. */
object FileChooser : WebChromeClient.FileChooserParams() {
    /**
     * Fixed parameters for one image, with capture enabled. The object has no state, so the same
     * instance serves every call.
     */
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = true
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}
