/*
 * Tests MainActivity under Robolectric against an HTTPS MockWebServer that serves its block list
 * and allow list. Each test calls launch, which sets both list bodies and builds the activity. It
 * then runs an optional step while the allow-list response is held on a latch, releases the latch
 * and drains the main looper, so the activity holds both lists before anything is asserted. The
 * helpers read the WebView's shadow for the last loaded URL and pass made-up requests to the
 * WebView client. The server and the latch are shared state, replaced or shut down around each
 * test.
 */
package com.peldanex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The list server's stand-in: MockWebServer serves lists.example over HTTPS on 127.0.0.1:443
// (the test JVM's hosts file points the name here), answering each list's path with what a test gives.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    /**
     * Canned responses keyed by request path; launch overwrites both list entries every time.
     */
    private val lists = mutableMapOf<String, MockResponse>()
    /**
     * The dispatcher waits on this before answering the allow list, so a test can act while a
     * download is still pending. A latch cannot be reset once it reaches zero, so launch makes a
     * new one.
     */
    private var whitelistHeld = CountDownLatch(1)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var layout: SwipeRefreshLayout
    private lateinit var webView: WebView

    @Before
    fun startListServer() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("lists.example").build()
        // The server presents a certificate issued for the list host, so the app's HTTPS requests
        // can reach it.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Replaces the JVM-wide default factory with one that trusts only this certificate, so the
        // app's HttpsURLConnection accepts the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // This runs on the server's thread, so waiting here holds back only that response
                // and never blocks the test thread.
                if (request.path == "/webviewer/whitelist") whitelistHeld.await()
                // Paths no test has set get MockResponse's default, an empty 200 reply.
                return lists[request.path] ?: MockResponse()
            }
        }
        // Port 443 is the HTTPS default, so the app's list URLs need no explicit port.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stopListServer() = server.shutdown()

    // Starts the activity with the lists it is to download, and returns once they have arrived.
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN), blacklist: String = "", whitelist: String = "",
                       blacklistCode: Int = 200, whileDownloading: () -> Unit = {}) {
        lists["/webviewer/blacklist"] = MockResponse().setResponseCode(blacklistCode).setBody(blacklist)
        lists["/webviewer/whitelist"] = MockResponse().setBody(whitelist)
        // The previous latch has already been counted down, so a fresh one is needed to hold the
        // next download.
        whitelistHeld = CountDownLatch(1)
        // setup() drives the activity through create, start and resume, which starts the list
        // downloads.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        layout = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SwipeRefreshLayout
        webView = child()
        // Proves that nothing is loaded while the lists are still arriving.
        assertNull(shadowOf(webView).lastLoadedUrl)
        whileDownloading()
        whitelistHeld.countDown()
        val looper = shadowOf(Looper.getMainLooper())
        // Sleeps in 10 ms steps while the looper is idle, for at most 1000 steps (10 s), until the
        // download posts its result. It moves on as soon as work is queued.
        for (i in 1..1000) if (looper.isIdle) Thread.sleep(10)
        // Runs the posted work, including whatever the activity loads once it has the lists.
        looper.idle()
    }

    // A pull moves the spinner to the end of the layout's children, so each is found by its type.
    private inline fun <reified T : View> child() =
        (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<T>().single()

    private fun loaded() = shadowOf(webView).lastLoadedUrl

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Advances the main looper's clock, which is how the tests move past the time-based grace
     * period.
     */
    private fun pause(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // true: the navigation is cancelled.
    private fun navigate(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
        object : WebResourceRequest {
            // A minimal main-frame GET with no gesture and no headers.
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun launchGoesFullScreenAndLoadsWelcomePageAfterBothLists() {
        launch()
        // Request order shows that the block list is fetched before the allow list.
        val paths = listOf(server.takeRequest().path, server.takeRequest().path)
        println("Lists requested: $paths; then loaded: ${loaded()}")
        assertEquals(listOf("/webviewer/blacklist", "/webviewer/whitelist"), paths)
        assertEquals("https://lists.example/webviewer/welcome.html", loaded())
        // Immersive sticky full screen hides both the status bar and the navigation bar.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, controller.get().window.decorView.systemUiVisibility)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort && loadWithOverviewMode)
        }
    }

    @Test
    fun viewIntentUrlIsLoadedAtStartAndWhileRunning() {
        launch(view("https://site.example/a")) {
            // A VIEW intent that arrives during the download is held back, not loaded; once the
            // lists arrive, the latest one ('b') wins over the launch intent ('a').
            controller.newIntent(view("https://site.example/b"))
            assertNull(loaded())
        }
        assertEquals("https://site.example/b", loaded())
        controller.newIntent(view("https://site.example/c"))
        assertEquals("https://site.example/c", loaded())
        // Only ACTION_VIEW intents are loaded; a SEND intent leaves the page as it was.
        controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("https://site.example/d")))
        assertEquals("https://site.example/c", loaded())
    }

    @Test
    fun blockedViewIntentUrlIsNotLoaded() {
        // A block-list entry matches every URL that starts with it, both at launch and for later
        // intents.
        launch(view("https://bad.example/a"), blacklist = "https://bad.example/")
        assertNull(loaded())
        controller.newIntent(view("https://bad.example/b"))
        assertNull(loaded())
    }

    @Test
    fun blockListWinsEvenInGracePeriodAndOverAllowList() {
        launch(blacklist = "https://bad.example/", whitelist = "https://bad.example/both\nhttps://good.example/")
        // The block list applies even in the first second and even when the allow list also covers
        // the URL.
        assertTrue(navigate("https://bad.example/page"))
        assertTrue(navigate("https://bad.example/both/page"))
        // Within the grace period, URLs on neither list still pass.
        assertFalse(navigate("https://other.example/"))
        // After 1000 ms, only allow-listed URLs get through.
        pause(1000)
        assertTrue(navigate("https://other.example/"))
        assertFalse(navigate("https://good.example/page"))
    }

    @Test
    fun listLinesAreTrimmedAndBlankOrCommentLinesSkipped() {
        // Entries are trimmed and blank or '#' lines are dropped, which leaves the allow list
        // empty, so after the grace period every URL off both lists is cancelled.
        launch(blacklist = "  https://bad.example/  \n\n# comment\n", whitelist = "\n#\n")
        assertTrue(navigate("https://bad.example/page"))
        assertFalse(navigate("https://other.example/"))
        pause(1000)
        assertTrue(navigate("https://other.example/"))
    }

    @Test
    fun listAnsweredWithErrorIsEmpty() {
        // A 404 body is ignored, so the list is empty and the entry does not block.
        launch(blacklist = "https://bad.example/", blacklistCode = 404)
        assertFalse(navigate("https://bad.example/page"))
    }

    @Test
    fun youTubeLinksBecomeEmbedPages() {
        launch()
        // The video id is taken from the v parameter in any position, from the path after shorts,
        // or from the short host's path.
        for ((url, id) in listOf("https://www.youtube.com/watch?list=x&v=w1" to "w1",
                "https://music.youtube.com/watch?v=m2" to "m2", "https://m.youtube.com/shorts/s3" to "s3",
                "https://youtu.be/b4" to "b4")) {
            pause(1000)
            assertTrue(navigate(url))
            assertEquals("https://yewtu.be/embed/$id", loaded())
        }
        // Pages that start loading without passing through shouldOverrideUrlLoading are rewritten
        // as well.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://youtube.com/watch?v=p5", null)
        assertEquals("https://yewtu.be/embed/p5", loaded())
    }

    @Test
    fun pullingDownReloadsAndPageFinishStopsSpinner() {
        launch()
        // A press, three growing moves and a release drag far enough down to start a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 80f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        assertTrue(layout.isRefreshing)
        // Calling the spinner's onAnimationEnd through reflection lets the layout finish its
        // start-up animation, after which the reload count is checked.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(child<ImageView>())
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // A finished page load turns the spinner off.
        shadowOf(webView).webViewClient.onPageFinished(webView, loaded())
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun backClosesViewer() {
        launch()
        // Back does not go through the page history here; it finishes the activity.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
