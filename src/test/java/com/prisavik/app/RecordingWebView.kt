package com.prisavik.app

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every script that the app evaluates in its WebView, in order; Robolectric's own WebView
 * keeps only the last. Registered in robolectric.properties.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
