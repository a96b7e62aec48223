/*
 * Starts MainActivity under Robolectric with a random ANDROID_ID and prints the URL its WebView
 * loaded and whether the WebView and the no-internet layout are visible. It then fires
 * onPageFinished for the current URL and prints what the page is handed in reply.
 */
package com.talvino.elsa

import android.provider.Settings
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Random

/** Starts MainActivity as Robolectric hosts it and prints what its screen shows: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // %016x always gives sixteen hex digits, with negative longs printed in two's complement.
        val androidId = "%016x".format(Random().nextLong())
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden"
        println("WebView loads ${shadowOf(webView).lastLoadedUrl}")
        println("webView: ${shown(R.id.webView)}, layoutNoInternet: ${shown(R.id.layoutNoInternet)}")
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        println("the portal page receives ${shadowOf(webView).lastLoadedUrl}")
    }
}
