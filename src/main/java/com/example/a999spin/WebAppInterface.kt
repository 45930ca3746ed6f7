package com.example.a999spin

import android.content.Context
import android.webkit.JavascriptInterface

/** The page's bridge, registered in the WebView as `AndroidShare`. */
class WebAppInterface(private val context: Context) {
    @JavascriptInterface
    fun share(text: String) = ShareHelper.share(context, text)
}
