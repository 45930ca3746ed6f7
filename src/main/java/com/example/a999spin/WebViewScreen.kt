/*
 * Hosts a single remembered WebView inside Compose and drives it from the screen's lifecycle. The
 * WebViewClient tracks main-frame failures, retrying redirect loops and raising a no-internet
 * overlay when a connectivity error happens while offline. The lifecycle observer pairs with the
 * injected JavaScript: an audio hook installed after each page load records Web Audio contexts, so
 * that pause and resume can suspend and restart them. Navigation state lives in the WebView, while
 * the noInternet flag is shared between the client callbacks, the initial load effect and the
 * retry button.
 */
package com.example.a999spin

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Replaces the AudioContext constructor with a wrapper that pushes each new context into
 * window.__androidAudioCtxs; the flag stops a second run on the same page from wrapping the
 * wrapper again.
 */
private const val JS_INSTALL_AUDIO_HOOK = """
(function(){
  if (window.__androidAudioHooked) return;
  window.__androidAudioHooked = true;
  window.__androidAudioCtxs = [];
  var AC = window.AudioContext || window.webkitAudioContext;
  if (AC) {
    var Wrapped = function() {
      var ctx = new AC();
      try { window.__androidAudioCtxs.push(ctx); } catch(e) {}
      return ctx;
    };
    Wrapped.prototype = AC.prototype;
    window.AudioContext = Wrapped;
    window.webkitAudioContext = Wrapped;
  }
})();
"""

/**
 * Pauses every audio and video element and suspends any recorded context that is running; each
 * step has its own try so one failure does not skip the rest.
 */
private const val JS_PAUSE_AUDIO = """
(function(){
  try {
    document.querySelectorAll('audio,video').forEach(function(m){ try { m.pause(); } catch(e){} });
  } catch(e){}
  try {
    (window.__androidAudioCtxs || []).forEach(function(c){
      try { if (c && c.state === 'running') c.suspend(); } catch(e){}
    });
  } catch(e){}
})();
"""

/**
 * Only restarts suspended Web Audio contexts; media elements paused by JS_PAUSE_AUDIO are left
 * paused.
 */
private const val JS_RESUME_AUDIO = """
(function(){
  try {
    (window.__androidAudioCtxs || []).forEach(function(c){
      try { if (c && c.state === 'suspended') c.resume(); } catch(e){}
    });
  } catch(e){}
})();
"""

@android.annotation.SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(
    url: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Set by the client's error callback and the load paths below; while true, the overlay is
    // drawn over the WebView.
    var noInternet by remember { mutableStateOf(false) }

    // Cache WebView instance across recompositions
    val webView = remember {
        WebView(context).apply webView@{
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                // Popups
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(false)
                // Scaling / overview
                loadWithOverviewMode = true
                useWideViewPort = true
                // Media
                mediaPlaybackRequiresUserGesture = false
                // Mixed content
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // Cache mode
                cacheMode = WebSettings.LOAD_DEFAULT
            }

            // Bridge: JS → native share
            addJavascriptInterface(WebAppInterface(context), "AndroidShare")

            // Cookies
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(this@webView, true)
                flush()
            }

            // Retry counter — persisted through the closure
            var retries = 0
            // Both counters are captured by the client object below, so they outlive single
            // callbacks for as long as this WebView exists.
            var failed = false

            webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = handleUrl(request.url, view)

                // Serve requests from the image cache when possible
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // A null result lets the WebView fetch the resource from the network as usual.
                    return request?.url?.let { ImageCache.get(context, it) }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    noInternet = false
                }

                override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                    // A finish that follows a main-frame error keeps the retry count and only
                    // clears the flag; a clean finish resets retries to 0. The hook is reinstalled
                    // because each new page has a fresh window object.
                    if (failed) failed = false else retries = 0
                    // Install audio hook so we can pause/resume all audio on lifecycle changes.
                    view?.evaluateJavascript(JS_INSTALL_AUDIO_HOOK, null)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // Subresource failures are ignored, so only the page itself can trigger
                    // retries or the overlay.
                    if (request == null || !request.isForMainFrame) return
                    failed = true
                    val code = error?.errorCode

                    // Redirect loop: clear cache and reload, wiping cookies on the second attempt
                    if (code == ERROR_REDIRECT_LOOP && retries < 2) {
                        // Trace: first redirect loop sets retries to 1 and clears cache; the
                        // second sets 2 and also wipes cookies; a third fails the retries < 2
                        // check and falls through to the connectivity check.
                        retries++
                        view?.clearCache(true)
                        if (retries >= 2) {
                            CookieManager.getInstance().apply {
                                removeAllCookies(null)
                                removeSessionCookies(null)
                                flush()
                            }
                        }
                        // Reloads the failing request's URL, falling back to the screen's url
                        // argument.
                        val target = request.url?.toString() ?: url
                        view?.loadUrl(target)
                        return
                    }

                    val isConnectivityError =
                        code == ERROR_HOST_LOOKUP || code == ERROR_CONNECT || code == ERROR_TIMEOUT || code == ERROR_IO
                    // The overlay needs both an offline device and a host-lookup, connect, timeout
                    // or IO error; other errors clear it.
                    noInternet = !NetworkUtils.isOnline(context) && isConnectivityError
                }
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    webView.onResume()
                    webView.resumeTimers()
                    webView.evaluateJavascript(JS_RESUME_AUDIO, null)
                }
                // Cookies are flushed and the pause script is queued before onPause and
                // pauseTimers halt the page; pauseTimers applies to all WebViews in the process,
                // which is why ON_RESUME calls resumeTimers.
                Lifecycle.Event.ON_PAUSE -> {
                    CookieManager.getInstance().flush()
                    webView.evaluateJavascript(JS_PAUSE_AUDIO, null)
                    webView.onPause()
                    webView.pauseTimers()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The WebView is destroyed when this effect leaves composition, ending its use by this
            // screen.
            webView.destroy()
        }
    }

    // Reruns whenever url changes; a blank url loads nothing and leaves the overlay state
    // unchanged.
    LaunchedEffect(url) {
        if (url.isNotBlank()) {
            if (NetworkUtils.isOnline(context)) {
                noInternet = false
                webView.loadUrl(url)
            } else {
                noInternet = true
            }
        }
    }

    BackHandler(enabled = true) {
        // Back walks the WebView history first and closes the Activity only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            (context as? Activity)?.finish()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .systemBarsPadding()
    ) {
        AndroidView(
            factory = { webView },
            modifier = Modifier.fillMaxSize()
        )

        if (noInternet) {
            NoInternetScreen(
                onRetry = {
                    if (NetworkUtils.isOnline(context)) {
                        noInternet = false
                        // Retries the page the WebView last reached, unless it is empty or
                        // about:blank, in which case the original url is loaded.
                        val lastUrl = webView.url.takeIf { !it.isNullOrBlank() && it != "about:blank" }
                            ?: url
                        webView.loadUrl(lastUrl)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Returning false lets the WebView load the URL itself; true means it was handed off instead.
 */
private fun handleUrl(uri: Uri, view: WebView): Boolean {
    // http/https URLs stay inside the same WebView;
    // any other scheme is opened in an external app.
    val scheme = uri.scheme?.lowercase()
    if (scheme == "http" || scheme == "https") return false

    ShareHelper.openExternal(view.context, uri)
    return true
}
