package com.peldanex.app

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var blacklist: List<String> = emptyList()
    private var whitelist: List<String> = emptyList()
    private var navigationBlocked = false
    private var listsDownloaded = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val closeNavigation = Runnable { navigationBlocked = true }

    companion object {
        private const val DEFAULT_URL = "https://lists.example/webviewer/welcome.html"
        private const val BLACKLIST_URL = "https://lists.example/webviewer/blacklist"
        private const val WHITELIST_URL = "https://lists.example/webviewer/whitelist"
        private const val REDIRECT_GRACE_PERIOD_MS = 1000L

        // Regex pour capturer l'ID des vidéos YouTube
        private val YOUTUBE_WATCH_REGEX = Regex("^https?://(?:www\\.|m\\.)?youtube\\.com/watch\\?.*v=([a-zA-Z0-9_-]+)")
        private val YOUTUBE_MUSIC_REGEX = Regex("^https?://music\\.youtube\\.com/watch\\?.*v=([a-zA-Z0-9_-]+)")
        private val YOUTUBE_SHORTS_REGEX = Regex("^https?://(?:www\\.|m\\.)?youtube\\.com/shorts/([a-zA-Z0-9_-]+)")
        private val YOUTUBE_SHORT_URL_REGEX = Regex("^https?://youtu\\.be/([a-zA-Z0-9_-]+)")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize SwipeRefreshLayout and WebView
        swipeRefreshLayout = SwipeRefreshLayout(this)
        webView = WebView(this)
        
        // Add WebView to SwipeRefreshLayout
        swipeRefreshLayout.addView(webView)
        setContentView(swipeRefreshLayout)
        
        // Configure SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }
        
        // Hide status and navigation bars for immersive experience
        window.decorView.systemUiVisibility = 
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or 
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or 
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Configure WebView settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        // Set up WebViewClient to control navigation
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL is always cancelled.
                val url = request?.url?.toString() ?: return true

                // Check if URL is blacklisted - always block
                if (isBlacklisted(url)) {
                    return true
                }

                // Check if it's a YouTube URL - intercept and redirect to yewtu.be
                val modifiedYoutubeUrl = convertYouTubeUrl(url)
                // Returning true cancels the YouTube navigation. The embed page is loaded instead,
                // with its own grace period.
                if (modifiedYoutubeUrl != null) {
                    loadUrlWithGracePeriod(modifiedYoutubeUrl)
                    return true
                }

                // Check if URL is whitelisted - always allow
                if (isWhitelisted(url)) {
                    return false
                }

                // Allow navigation during grace period, then block
                return navigationBlocked
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // This catches YouTube pages whose load never went through
                // shouldOverrideUrlLoading and replaces them with the embed URL.
                url?.let {
                    val modifiedYoutubeUrl = convertYouTubeUrl(it)
                    if (modifiedYoutubeUrl != null) {
                        view?.stopLoading()
                        loadUrlWithGracePeriod(modifiedYoutubeUrl)
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefreshLayout.isRefreshing = false
            }
        }

        // Download blacklist and whitelist, then load URL
        downloadLists {
            // Loading waits for both lists so the first URL is filtered. This callback runs on the
            // download thread, hence runOnUiThread.
            // Use loadUrlWithGracePeriod for first load to allow initial redirections
            runOnUiThread {
                listsDownloaded = true
                // A link that arrived through onNewIntent meanwhile is the activity's intent now.
                val urlToLoad = getUrlFromIntent(intent) ?: DEFAULT_URL
                loadUrlWithGracePeriod(urlToLoad)
            }
        }
    }

    private fun loadUrlWithGracePeriod(url: String) {
        if (isBlacklisted(url)) return

        val finalUrl = convertYouTubeUrl(url) ?: url

        // Reopen navigation before loading so the page's own redirects pass. The posted timer,
        // replacing an earlier load's, closes it again 1000 ms later.
        navigationBlocked = false
        webView.loadUrl(finalUrl)
        mainHandler.removeCallbacks(closeNavigation)
        mainHandler.postDelayed(closeNavigation, REDIRECT_GRACE_PERIOD_MS)
    }

    private fun downloadLists(onComplete: () -> Unit) {
        thread {
            // The lists download one after the other. Each can take up to 5 s to connect plus 5 s
            // to read.
            blacklist = downloadList(BLACKLIST_URL)
            whitelist = downloadList(WHITELIST_URL)
            onComplete()
        }
    }

    private fun downloadList(listUrl: String): List<String> {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(listUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            
            // A non-200 response or any exception yields an empty list, which blocks nothing and
            // whitelists nothing.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val content = connection.inputStream.bufferedReader().readText()
                content.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        } finally {
            connection?.disconnect()
        }
    }

    private fun isBlacklisted(url: String): Boolean {
        return blacklist.any { url.startsWith(it) }
    }

    private fun isWhitelisted(url: String): Boolean {
        return whitelist.any { url.startsWith(it) }
    }

    private fun convertYouTubeUrl(url: String): String? {
        YOUTUBE_WATCH_REGEX.find(url)?.let {
            val videoId = it.groupValues[1]
            return "https://yewtu.be/embed/$videoId"
        }
        YOUTUBE_MUSIC_REGEX.find(url)?.let {
            val videoId = it.groupValues[1]
            return "https://yewtu.be/embed/$videoId"
        }
        YOUTUBE_SHORTS_REGEX.find(url)?.let {
            val videoId = it.groupValues[1]
            return "https://yewtu.be/embed/$videoId"
        }
        YOUTUBE_SHORT_URL_REGEX.find(url)?.let {
            val videoId = it.groupValues[1]
            return "https://yewtu.be/embed/$videoId"
        }
        return null // Not a YouTube URL we care about
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            val url = getUrlFromIntent(it)
            if (url != null) {
                // Before both lists have arrived, onCreate's download loads it.
                setIntent(it)
                if (listsDownloaded) {
                    loadUrlWithGracePeriod(url)
                }
            }
        }
    }

    private fun getUrlFromIntent(intent: Intent): String? {
        // Only ACTION_VIEW intents carry a URL. A launcher start returns null, and DEFAULT_URL is
        // used.
        return if (intent.action == Intent.ACTION_VIEW) {
            intent.data?.toString()
        } else {
            null
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
