package com.prisavik.app

import com.prisavik.app.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * Starts the app in its host, Robolectric, and does the WebView's part of a page load:
 * `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView
        val url = shadowOf(webView).lastLoadedUrl
        println("Loaded: $url")
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        Shadow.extract<RecordingWebView>(webView).scripts.forEach { println("Evaluated: $it") }
    }
}
