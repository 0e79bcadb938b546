package de.dalravo.app

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * MainActivity started as the app starts, on a network with or without internet, and the parts of
 * its WebViewFragment that tests drive.
 */
class LaunchedApp(online: Boolean = true) {
    init { setInternet(online) }
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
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

/** Leaves the device one network, with or without internet; Robolectric's report no capabilities. */
fun setInternet(withInternet: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (withInternet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.allNetworks.first(), capabilities)
    connectivity.allNetworks.drop(1).forEach { shadowOf(connectivity).removeNetwork(it) }
}

fun request(url: String, headers: Map<String, String> = emptyMap(), mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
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

/** Registers an app that handles [filter], as one installed on a device would. */
fun installHandler(name: String, filter: IntentFilter) {
    val component = ComponentName("org.example.$name", "org.example.$name.Main")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
}

/** The latest AlertDialog, which must be showing. */
fun shownDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }
