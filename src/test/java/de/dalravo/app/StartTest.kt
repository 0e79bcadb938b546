/*
 * Robolectric test checking that a freshly started app loads base_url into its WebView and
 * configures it: JavaScript and DOM storage on, file access off, and its own user agent.
 */
package de.dalravo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsBaseUrlInTheConfiguredWebView() {
        // LaunchedApp starts MainActivity and finds the WebViewFragment in web_view_fragment.
        val app = LaunchedApp()
        val settings = app.webView.settings
        assertEquals(app.string(R.string.base_url), shadowOf(app.webView).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertFalse(settings.allowFileAccess)
        // The whole user agent string is compared, so the WebView's default is replaced, not
        // extended.
        assertEquals("${app.string(R.string.app_name)} 2.0.2 (Dalravo Android 2.0.0)", settings.userAgentString)
    }
}
