/*
 * Robolectric tests for the WebView's jobs beyond downloads. They cover the offline overlay and
 * dialog, driven by network callbacks and load errors; HTTP auth limited to the base_url host;
 * fullscreen video; links opened in other apps; the back button; restoring state after recreation;
 * and assets served from the APK. Network changes are simulated by reshaping the single network
 * with setInternet and then calling the one callback MainActivity registered. The overlay and the
 * dialog are checked after each WebViewClient event, and the order of those events decides the
 * result.
 */
package de.dalravo.app

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val connectivity = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Reports a network change to the callback that MainActivity registered. */
    private fun networkChanged(withInternet: Boolean) {
        // setInternet leaves exactly one network, which single() below depends on.
        setInternet(withInternet)
        val network = connectivity.allNetworks.single()
        // single() also requires that exactly one network callback is registered.
        shadowOf(connectivity).networkCallbacks.single().onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
    }

    @Test
    fun offlineShowsOverlayAndDialogUntilTheNetworkIsBack() {
        val app = LaunchedApp(online = false)
        assertEquals(View.VISIBLE, app.overlay.visibility)
        val dialog = shownDialog()
        assertEquals(app.string(R.string.network_unavailable), shadowOf(dialog).message.toString())
        // The offline dialog cannot be dismissed with back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable)

        networkChanged(withInternet = true)
        assertFalse(dialog.isShowing)
        // When the internet returns, the dialog closes and the page reloads once.
        assertEquals(1, shadowOf(app.webView).reloadInvocations)

        networkChanged(withInternet = false)
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The dialog's positive button reloads too, bringing the count to two, including the
        // reload above.
        assertEquals(2, shadowOf(app.webView).reloadInvocations)
    }

    @Test
    fun loadErrorsShowTheOfflineDialogAndKeepTheOverlay() {
        val app = LaunchedApp()
        val url = app.string(R.string.base_url)
        // A main-frame error for a request with a Range header changes nothing.
        app.client.onReceivedError(app.webView, request(url, mapOf("Range" to "bytes=0-")), offline)
        // A failed image or script leaves the page in view.
        app.client.onReceivedError(app.webView, request(url + "logo.png", mainFrame = false), offline)
        // Neither error above showed the overlay or a dialog.
        assertEquals(View.INVISIBLE, app.overlay.visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        app.client.onPageStarted(app.webView, url, null)
        app.client.onReceivedError(app.webView, request(url), offline)
        // An error between page start and page finish leaves the overlay and the dialog showing
        // once the page finishes.
        app.client.onPageFinished(app.webView, url)
        assertEquals(View.VISIBLE, app.overlay.visibility)
        assertEquals(app.string(R.string.network_unavailable), shadowOf(shownDialog()).message.toString())

        app.client.onPageStarted(app.webView, url, null)
        app.client.onPageFinished(app.webView, url)
        // A later load with no error hides the overlay again.
        assertEquals(View.INVISIBLE, app.overlay.visibility)
    }

    @Test
    fun httpAuthCredentialsGoOnlyToTheBaseUrlHost() {
        val app = LaunchedApp()
        val answers = mutableListOf<String>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers += "$username:$password" }
            override fun cancel() { answers += "cancel" }
        }
        val host = android.net.Uri.parse(app.string(R.string.base_url)).host!!
        // The host is compared ignoring case, so the uppercase form still gets the credentials.
        app.client.onReceivedHttpAuthRequest(app.webView, handler, host.uppercase(), "realm")
        app.client.onReceivedHttpAuthRequest(app.webView, handler, "other.example.org", "realm")
        // The matching host gets the configured user and password; any other host is cancelled.
        assertEquals(listOf("YOUR_USERNAME:YOUR_PASSWORD", "cancel"), answers)
    }

    @Test
    fun fullscreenVideoCoversTheWindowAndIsRestored() {
        val app = LaunchedApp()
        val decor = app.activity.window.decorView
        // Set before fullscreen, so the test can check that hiding restores it.
        app.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val flagsBefore = decor.systemUiVisibility
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        val video = View(app.activity)

        app.chrome.onShowCustomView(video, callback)
        assertSame(decor, video.parent)
        // While shown, the view hangs directly on the decor view with these layout flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.systemUiVisibility)

        // Changed during fullscreen, and the value saved at show time (portrait) is expected back
        // after hide.
        app.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        app.chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(flagsBefore, decor.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
        // Hiding calls the WebView's callback once.
        assertEquals(1, hidden)

        // A second show while one is up hides the first and ignores the second.
        app.chrome.onShowCustomView(video, callback)
        val second = View(app.activity)
        app.chrome.onShowCustomView(second, callback)
        assertNull(video.parent)
        assertNull(second.parent)
        // The second show hides the first view and calls the callback again, while the second view
        // is never attached.
        assertEquals(2, hidden)
    }

    @Test
    fun newWindowsOpenTheLinkInAnotherApp() {
        val app = LaunchedApp()
        val link = ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example.org/page")
        // Nothing opens for a link that no app handles, with no link under the touch, or for a
        // linked image whose target is unknown.
        for (hit in listOf(link, ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null),
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://other.example.org/a.png"))) {
            shadowOf(app.webView).setHitTestResult(hit)
            // onCreateWindow reports true even when no app is started.
            assertTrue(app.chrome.onCreateWindow(app.webView, false, true, null))
        }
        assertNull(shadowOf(app.activity).nextStartedActivity)

        // Once an app handles https links, the link from the hit test is opened in it.
        installHandler("browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        shadowOf(app.webView).setHitTestResult(link)
        assertTrue(app.chrome.onCreateWindow(app.webView, false, true, null))
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://other.example.org/page", intent.dataString)
    }

    @Test
    fun backWalksTheHistoryThenFinishes() {
        val app = LaunchedApp()
        shadowOf(app.webView).pushEntryToHistory(app.string(R.string.base_url))
        shadowOf(app.webView).pushEntryToHistory("https://app.dalravo.de/second")
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertFalse(app.activity.isFinishing)

        app.activity.onBackPressedDispatcher.onBackPressed()
        // On the second press goBack is not called again; the activity finishes instead.
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun recreationRestoresTheHistoryAndTheClients() {
        val app = LaunchedApp()
        shadowOf(app.webView).pushEntryToHistory(app.string(R.string.base_url))
        shadowOf(app.webView).pushEntryToHistory("https://app.dalravo.de/second")
        app.controller.recreate()

        // A new WebView after recreation, read through the new fragment.
        val restored = app.webView
        // The restored page, not base_url loaded again.
        assertEquals("https://app.dalravo.de/second", shadowOf(restored).lastLoadedUrl)
        assertTrue(restored.canGoBack())
        // Link handling, the download listener, the settings and the error handling are all
        // attached to the restored WebView.
        assertTrue(app.follow("https://app.dalravo.de/video/1/share"))
        assertNotNull(shadowOf(restored).downloadListener)
        assertTrue(restored.settings.javaScriptEnabled)
        app.client.onReceivedError(restored, request(app.string(R.string.base_url)), offline)
        assertEquals(View.VISIBLE, app.overlay.visibility)
    }

    @Test
    fun assetsAreServedFromTheApkAndOtherRequestsGoToTheNetwork() {
        val app = LaunchedApp()
        val asset = app.client.shouldInterceptRequest(app.webView,
            request("https://appassets.androidplatform.net/assets/www/test.txt"))
        assertEquals("served from the APK's assets", asset!!.data.bufferedReader().readText().trim())
        // null lets the WebView fetch the request from the network itself.
        assertNull(app.client.shouldInterceptRequest(app.webView, request(app.string(R.string.base_url))))
    }
}
