package de.dalravo.app

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsBaseUrlInConfiguredWebView() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.web_view_fragment)
        assertTrue(fragment is WebViewFragment)
        val webView = fragment!!.requireView().findViewById<WebView>(R.id.web_view)

        assertEquals(activity.getString(R.string.base_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.allowFileAccess)
        assertEquals("Dalravo 2.0.2 (Dalravo Android 2.0.0)", webView.settings.userAgentString)
    }
}
