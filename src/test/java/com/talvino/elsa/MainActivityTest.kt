/*
 * Robolectric tests that build MainActivity and then call the WebView's registered WebViewClient,
 * WebChromeClient and download listener directly through its shadow. Together they check that the
 * portal loads full screen, that the FCM token is sent only to portal pages, that downloads and
 * picked files are passed to other apps, and how back presses and load errors are handled. Each
 * test starts its own activity. Most assertions read the shadow's last loaded URL, so they depend
 * on which load happened most recently.
 */
package com.talvino.elsa

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * URL the activity is expected to load at start and again when retry is pressed.
     */
    private val portal = "https://portal.example/login"
    private val androidId = "a1b2c3d4e5f60718"

    @Before
    fun setAndroidId() {
        // Runs before any activity is built, so the id the activity reads is the same one getToken
        // puts into the expected URL.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }

    /**
     * setup() drives create, start and resume and idles the main looper, so queued callbacks such
     * as token delivery have already run.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
    private fun MainActivity.client() = shadowOf(webView()).webViewClient
    private fun MainActivity.lastUrl() = shadowOf(webView()).lastLoadedUrl
    /**
     * Expected javascript: URL with the token and the id single-quoted, for example
     * javascript:getToken('','a1b2c3d4e5f60718') when the token is still empty.
     */
    private fun getToken(token: String) = "javascript:getToken('$token','$androidId')"

    @Test
    fun startLoadsPortalFullScreen() {
        val activity = start()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(portal, activity.lastUrl())
        with(activity.webView().settings) {
            assertTrue(javaScriptEnabled)
            assertFalse(supportZoom())
            assertTrue(allowFileAccess)
            assertTrue(allowContentAccess)
        }
    }

    @Test
    fun tokenGoesToPortalPagesOnly() {
        val activity = start()
        // A page on another host finishing causes no load, so the last URL is still the initial
        // portal load.
        activity.client().onPageFinished(activity.webView(), "https://elsewhere.example/login")
        assertEquals(portal, activity.lastUrl())
        activity.client().onPageFinished(activity.webView(), "https://portal.example/home")
        assertTrue(activity.fcm_token.isNotEmpty())
        assertEquals(getToken(activity.fcm_token), activity.lastUrl())
    }

    /**
     * Only create() runs here, so the token callback is still queued: the portal page first gets
     * an empty token, and idling the looper then delivers the real one.
     */
    @Test
    fun tokenArrivingAfterPortalPageFinishedIsHandedToIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        activity.client().onPageFinished(activity.webView(), portal)
        assertEquals(getToken(""), activity.lastUrl())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(getToken(activity.fcm_token), activity.lastUrl())
    }

    @Test
    fun downloadOpensInAnotherAppOrToastsWhenNoneCan() {
        val activity = start()
        val download = shadowOf(activity.webView()).downloadListener
        download.onDownloadStart("https://portal.example/files/a.pdf", "", "", "application/pdf", 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://portal.example/files/a.pdf"), intent.data)

        // With this set, startActivity throws ActivityNotFoundException for intents that no
        // activity resolves, so the blob download below must end in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        download.onDownloadStart("blob:https://portal.example/5f1c", "", "", "", 1)
        assertEquals("No app can open this download", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserHandsPickedFilesToThePage() {
        val activity = start()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Each callback value in arrival order; null stands for a request that was cancelled or
        // replaced.
        val received = mutableListOf<List<Uri>?>()
        fun open() = assertTrue(shadowOf(activity.webView()).webChromeClient
            .onShowFileChooser(activity.webView(), ValueCallback { received += it?.toList() }, params))
        fun pick(resultCode: Int, data: Intent?) {
            open()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(1, started.requestCode)
            assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE))
            assertEquals("*/*", started.intent.type)
            assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
        val c = Uri.parse("content://docs/c.jpg")
        val d = Uri.parse("content://docs/d.jpg")
        // This request is left pending. The open() inside the first pick replaces it, so its
        // callback gets null. Then the clip with c and d yields [c, d] even though data is c, a
        // single data URI yields [d], and a cancel yields null.
        open()
        pick(Activity.RESULT_OK, Intent().setData(c).apply { clipData = ClipData.newRawUri("", c).apply { addItem(ClipData.Item(d)) } })
        pick(Activity.RESULT_OK, Intent().setData(d))
        pick(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(c, d), listOf(d), null), received)
    }

    @Test
    fun backWalksPageHistoryThenCloses() {
        val activity = start()
        shadowOf(activity.webView()).pushEntryToHistory(portal)
        shadowOf(activity.webView()).pushEntryToHistory("https://portal.example/page2")
        // With two history entries, the first back press goes back a page instead of finishing;
        // the second has nothing left to go back to, so it finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sslErrorIsToasted() {
        val activity = start()
        // The toast is expected to show the error's toString, and the certificate may be null.
        val error = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, portal)
        activity.client().onReceivedSslError(activity.webView(), null, error)
        assertEquals("$error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageLoadErrorShowsNoInternetUntilRetry() {
        val activity = start()
        val noInternet = activity.findViewById<View>(R.id.layoutNoInternet)
        // Only isForMainFrame differs between calls; the error is a failed host lookup.
        fun loadFails(mainFrame: Boolean) = activity.client().onReceivedError(activity.webView(), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(portal)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // A failure that is not for the main frame leaves the page shown and the no-internet
        // layout hidden.
        loadFails(mainFrame = false)
        assertEquals(View.GONE, noInternet.visibility)
        loadFails(mainFrame = true)
        assertEquals(View.GONE, activity.webView().visibility)
        assertEquals(View.VISIBLE, noInternet.visibility)

        // Loading a different URL first shows that retry loads the portal rather than reloading
        // the current page.
        activity.webView().loadUrl("https://portal.example/page2")
        activity.findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals(portal, activity.lastUrl())
        // The test fires onPageStarted itself, after which the WebView is shown again and the
        // no-internet layout hidden.
        activity.client().onPageStarted(activity.webView(), portal, null)
        assertEquals(View.VISIBLE, activity.webView().visibility)
        assertEquals(View.GONE, noInternet.visibility)
    }
}
