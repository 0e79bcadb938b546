package de.dalravo.app

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** MainActivity started as the app starts, and the parts of its WebViewFragment that tests drive. */
class LaunchedApp(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()
    val fragment: WebViewFragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.web_view_fragment) as WebViewFragment
    val webView: WebView get() = fragment.requireView().findViewById(R.id.web_view)
    val overlay: View get() = fragment.requireView().findViewById(R.id.web_view_overlay)
    val client get() = shadowOf(webView).webViewClient
    val chrome get() = shadowOf(webView).webChromeClient

    /** Follows a link as the WebView would, through the fragment's WebViewClient. */
    fun follow(url: String): Boolean = client.shouldOverrideUrlLoading(webView, request(url))

    fun string(id: Int): String = activity.getString(id)
}

fun request(url: String, headers: Map<String, String> = emptyMap()): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

/** The error of a load that found no network. */
val offline = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
}

/** The latest AlertDialog, which must be showing. */
fun shownDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }
