/*
 * Robolectric tests that launch MainActivity and call its WebView's client callbacks directly,
 * with fake requests and errors. They check link handling, back navigation, redirect-loop
 * recovery, the audio scripts, the offline screen and Retry, external links, the share bridge and
 * image caching. Connectivity is faked by setting capabilities on the shadow ConnectivityManager,
 * before launch or part way through a test. The Compose offline screen is found through its
 * semantics tree.
 */
package com.example.a999spin

import android.content.Intent
import android.net.*
import android.os.Looper
import android.view.*
import android.webkit.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Found by searching from the decor view on every access, so it reaches the WebView inside the
     * Compose hierarchy; throws if none exists.
     */
    private val webView get() = find(WebView::class.java)!!
    private val webViewShadow get() = shadowOf(webView)
    private val client get() = webViewShadow.webViewClient

    /**
     * Connectivity is set before setup(), so the activity sees it from its first start.
     */
    private fun launch(online: Boolean = true) {
        setOnline(online)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun setOnline(online: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Without the INTERNET capability, NetworkUtils.isOnline reports the faked network as
        // offline.
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Depth-first search that returns the first match: the view itself first, then its children in
     * order.
     */
    private fun <T> find(type: Class<T>, view: View = activity.window.decorView): T? = view.takeIf(type::isInstance)?.let(type::cast)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(type, group.getChildAt(it)) } }

    private fun node(text: String): SemanticsNode? {
        // Idling the main looper first lets pending recompositions run, so the tree reflects the
        // latest clicks and connectivity changes.
        shadowOf(Looper.getMainLooper()).idle()
        return find(ViewRootForTest::class.java)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .find { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }

    /**
     * Triggers the button's click action through semantics rather than a touch, and throws if the
     * offline screen is not shown.
     */
    private fun clickRetry() = node("Retry")!!.config[SemanticsActions.OnClick].action!!()

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Calls the client's error callback directly, as WebView would after a failed load.
     */
    private fun loadFails(code: Int, url: String = START_URL, mainFrame: Boolean = true) =
        client.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = ""
        })

    @Test
    fun opensStartPageKeepsWebLinksAndGoesBack() {
        launch()
        assertEquals(START_URL, webViewShadow.lastLoadedUrl)
        // False means the WebView itself loads a link on the same site.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("${START_URL}next")))
        webViewShadow.pushEntryToHistory(START_URL)
        webViewShadow.pushEntryToHistory("${START_URL}next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webViewShadow.goBackInvocations)
        // The first press stepped back through the two history entries; this second press is
        // expected to finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun redirectLoopReloadsTwiceAndWipesCookiesOnTheSecond() {
        launch()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(START_URL, "session=1")
        // -9 is the code this test treats as a redirect loop. The first one reloads the failed URL
        // and clears the cache but keeps cookies.
        loadFails(-9, "${START_URL}a")
        assertEquals("${START_URL}a", webViewShadow.lastLoadedUrl)
        assertTrue(webViewShadow.wasClearCacheCalled())
        assertNotNull(cookies.getCookie(START_URL))
        client.onPageFinished(webView, "${START_URL}a")
        loadFails(-9, "${START_URL}b")
        // A second loop, after one finished page, also clears cookies.
        assertNull(cookies.getCookie(START_URL))
        loadFails(-9, "${START_URL}c")
        // A third loop right after is not retried: the last loaded URL stays b.
        assertEquals("${START_URL}b", webViewShadow.lastLoadedUrl)
        // Two finished pages reset the limit, so the next loop reloads c.
        repeat(2) { client.onPageFinished(webView, "${START_URL}b") }
        loadFails(-9, "${START_URL}c")
        assertEquals("${START_URL}c", webViewShadow.lastLoadedUrl)
    }

    @Test
    fun pauseAndResumeRunTheAudioScripts() {
        launch()
        // Only the most recently evaluated script is checked, so each assertion must follow the
        // step that triggers it.
        fun ran(script: String) = assertTrue(webViewShadow.lastEvaluatedJavascript.contains(script))
        client.onPageFinished(webView, START_URL)
        ran("__androidAudioHooked = true")
        controller.pause()
        // Pausing and resuming the activity are each expected to evaluate a script that contains
        // the given call.
        ran("m.pause()")
        controller.resume()
        ran("c.resume()")
    }

    @Test
    fun offlineAtLaunchShowsTheScreenUntilRetryFindsTheNetwork() {
        launch(online = false)
        clickRetry()
        // Retrying while still offline loads nothing and leaves the screen up.
        assertNull(webViewShadow.lastLoadedUrl)
        setOnline(true)
        clickRetry()
        assertEquals(START_URL, webViewShadow.lastLoadedUrl)
        assertNull(node("Retry"))
    }

    @Test
    fun onlyMainFrameConnectivityErrorsWhileOfflineShowTheScreen() {
        launch()
        loadFails(-2)
        assertNull(node("Retry"))
        setOnline(false)
        loadFails(-2, mainFrame = false)
        assertNull(node("Retry"))
        loadFails(-1)
        assertNull(node("Retry"))
        // Only main-frame failures with these codes while offline show the screen; an error while
        // online, a subframe error and -1 all leave it hidden.
        for (code in listOf(-2, -6, -7, -8)) {
            client.onPageStarted(webView, START_URL, null)
            loadFails(code)
            assertNotNull(node("Retry"))
        }
        setOnline(true)
        webViewShadow.pushEntryToHistory("${START_URL}failed")
        clickRetry()
        // Retrying after reconnecting reloads the current history entry, not the start URL.
        assertEquals("${START_URL}failed", webViewShadow.lastLoadedUrl)
    }

    @Test
    fun otherSchemesOpenTheirApp() {
        launch()
        // True means the WebView does not load the URI; instead an ACTION_VIEW intent for the same
        // URI is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("tel:123"), intent.data)
    }

    @Test
    fun aLinkThatNoAppHandlesDoesNotCrash() {
        launch()
        // Makes unresolvable intents throw ActivityNotFoundException, which exercises the catch in
        // ShareHelper.openExternal.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("nosuchapp:open")))
    }

    @Test
    fun pageScriptSharesThroughTheBridge() {
        launch()
        (webViewShadow.getJavascriptInterface("AndroidShare") as WebAppInterface).share("Look")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is expected inside an ACTION_SEND intent, wrapped as the chooser's
        // EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun imagesAreCachedOnDiskAndServedOffline() {
        val image = byteArrayOf(1, 2, 3)
        // Port 0 lets the system pick a free port. The handler answers 404 for /missing.png and
        // 200 for anything else, always with the same three bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing.png") 404 else 200, 3)
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        launch()
        // False marks each request as a subresource rather than a main-frame load.
        fun get(path: String) =
            client.shouldInterceptRequest(webView, request("http://127.0.0.1:${server.address.port}$path", false))

        assertArrayEquals(image, get("/logo.png")!!.data.readBytes())
        // An .html path has no image type, so it is not intercepted.
        assertNull(get("/page.html"))
        // A 404 yields null and writes no file.
        assertNull(get("/missing.png"))
        server.stop(0)
        // With the server stopped, /logo.png is served from the disk file, while /missing.png
        // stays null because it was never stored.
        val cached = get("/logo.png")!!
        assertEquals("image/png", cached.mimeType)
        assertArrayEquals(image, cached.data.readBytes())
        assertNull(get("/missing.png"))
    }
}
