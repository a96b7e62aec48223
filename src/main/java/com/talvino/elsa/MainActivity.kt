/*
 * Shows a portal web page in a full-screen WebView and passes it this device's Firebase messaging
 * token and Android ID by calling the page's JavaScript function getToken. onCreate reads the ID,
 * starts the asynchronous token request and calls connectToWebsite, which installs the WebView
 * clients, loads the portal and applies web settings; the retry button repeats that call. The
 * token reaches the page from two sides: onPageFinished calls giveToken, and the token listener
 * calls it again if the last finished page was a portal page. Load errors swap the WebView for a
 * no-internet layout, and file uploads go through a system chooser whose result returns in
 * onActivityResult.
 */
package com.talvino.elsa

import android.content.ActivityNotFoundException
import android.content.ContentValues.TAG
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {

    /**
     * Holds the WebView's pending file callback from onShowFileChooser until onActivityResult
     * answers it; at most one is kept at a time.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    var mWebView: WebView? = null
     var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var uploadMessages: ValueCallback<Array<Uri>>? = null
    /**
     * Stays empty until the token task succeeds; giveToken sends whatever value it holds at that
     * moment.
     */
    var fcm_token: String="";
    var device_id:String=""
    val REQUEST_SELECT_FILE = 100
    private val FILECHOOSER_RESULTCODE = 1
    private val PORTAL_URL = "https://portal.example/login"
    /**
     * Written by onPageFinished for every finished page and read by the token listener, so it
     * reflects only the most recently finished page.
     */
    private var portalPageFinished = false

    private fun isPortalPage(url: String?): Boolean {
        if (url == null) return false
        val page = Uri.parse(url)
        val portal = Uri.parse(PORTAL_URL)
        return page.scheme == portal.scheme && page.host == portal.host && page.port == portal.port
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        device_id=Settings.Secure.getString(
            getContentResolver(),
            Settings.Secure.ANDROID_ID)


        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            fcm_token = token
            System.out.println("token is:" + token);
            // A portal page that finished before the token arrived is handed it now.
            if (portalPageFinished) giveToken(findViewById(R.id.webView))
        })

      // Runs right after the token request starts, so the page can finish loading before the token
      // arrives.
      connectToWebsite()



        val btnRetry = findViewById<Button>(R.id.btnRetry)
        // Retrying reruns the whole setup: it installs fresh clients and reloads PORTAL_URL.
        btnRetry.setOnClickListener { connectToWebsite() }


    }




    /**
     * Reached from the legacy onReceivedError callback; onConnection reverses it when the next
     * page starts.
     */
    fun noInternet(){

        val webView = findViewById<WebView>(R.id.webView)
        webView.setVisibility(View.GONE)

        val layout = findViewById<ConstraintLayout>(R.id.layoutNoInternet)
        layout.setVisibility(View.VISIBLE)
    }

    fun onConnection() {
        val webView = findViewById<WebView>(R.id.webView)
        webView.setVisibility(View.VISIBLE)

        val layout = findViewById<ConstraintLayout>(R.id.layoutNoInternet)
        layout.setVisibility(View.GONE)
    }

    private fun giveToken(view: WebView?) {
        // Builds a javascript: URL that passes the token and ID as single-quoted arguments; e.g.
        // token abc and ID 42 give javascript:getToken('abc','42').
        view?.loadUrl("javascript:getToken('" + fcm_token+"','"+device_id + "')");
    }

    fun connectToWebsite() {


        findViewById<WebView>(R.id.webView).setWebViewClient(object : WebViewClient() {



            // Left empty, so HTTP error statuses keep the WebView visible instead of showing the
            // no-internet layout.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?) {
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?) {
                // Passes main-frame errors on to the override below.
                super.onReceivedError(view, request, error)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Any load failure reported here, not only a lost connection, switches to the
                // no-internet layout.
                noInternet()
            }


            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Every page start, including the reload from the retry button, brings the WebView
                // back into view.
                this@MainActivity.onConnection()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // The token task finishes asynchronously: a portal page that loads before it completes
                // receives the initial fcm_token value, and the token once it arrives.
                portalPageFinished = isPortalPage(url)
                if (portalPageFinished) {
                    giveToken(view)
                }
                super.onPageFinished(view, url)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Toast.makeText(
                    this@MainActivity,
                    "$error", Toast.LENGTH_SHORT
                ).show()
            }

        });


            // Each call starts again at the portal login page, whatever page was showing before.
            findViewById<WebView>(R.id.webView).loadUrl(PORTAL_URL)

            findViewById<WebView>(R.id.webView).setDownloadListener({ url, userAgent, contentDisposition, mimetype, contentLength->

            var intent = Intent(Intent.ACTION_VIEW);
            // The download URL is handed to whatever app handles ACTION_VIEW; a toast tells when none does.
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@MainActivity, "No app can open this download", Toast.LENGTH_SHORT).show()
            }

        })


        val webSettings: WebSettings? = findViewById<WebView>(R.id.webView)?.getSettings()


        // JavaScript must be enabled for the javascript: URL in giveToken to run the page's
        // getToken function.
        webSettings?.javaScriptEnabled  = true
        webSettings?.setSupportZoom(false)
        webSettings?.allowFileAccess = true
        webSettings?.allowContentAccess = true
        findViewById<WebView>(R.id.webView)?.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams

                ): Boolean {
                // Double check that we don't have any existing callbacks
                if (mUploadMessage != null) {
                    // Answering the earlier callback with null tells the WebView that its chooser
                    // ended with no files, before the new callback replaces it.
                    mUploadMessage!!.onReceiveValue(null)
                }
                mUploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Allowing several items means the picked files may arrive in clipData, which
                // onActivityResult checks before the single data URI.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.type = "*/*"
                startActivityForResult(
                    intent,
                    FILECHOOSER_RESULTCODE
                )
                // Returning true tells the WebView the callback will be answered later, from
                // onActivityResult.
                return true
            }

        })

    }




    override fun onBackPressed() {
        // Back first steps through the WebView's history; the activity gets the default back
        // handling only when no earlier page is left.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Returns for other request codes or when no callback is waiting, so the request code
        // check that follows always holds.
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
            return
        }
        if (requestCode == FILECHOOSER_RESULTCODE) {
            var results: Array<Uri>? = null
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                val dataString = intent?.dataString
                val clipData = intent?.clipData
                if (clipData != null) {
                    // The array is sized to itemCount and filled with the first item's URI, and
                    // the loop then overwrites each slot i with item i; e.g. three picked files
                    // give [uri0, uri1, uri2].
                    results = clipData.let { data ->
                        Array(data.itemCount) {
                            data.getItemAt(0).uri
                        }
                    }
                    val count = clipData.itemCount
                    if (count > 0) {
                        for (i in 0 until count) {
                            results[i] = clipData.getItemAt(i).uri
                        }
                    }
                }
                // A single data URI is taken only when there is no clipData.
                if (clipData == null && dataString != null) results = arrayOf(Uri.parse(dataString))
            }
            // A cancelled pick passes null, which the WebView treats as no files; clearing the
            // field afterwards lets the next chooser start without a pending callback.
            mUploadMessage!!.onReceiveValue(results)
            mUploadMessage = null
        }
    }
}
