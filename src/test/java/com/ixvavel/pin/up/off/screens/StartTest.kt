package com.ixvavel.pin.up.off.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.ixvavel.pin.up.off.R
import download.WebDownloadListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheStartUrlInTheWebView() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        val loader = activity.findViewById<LottieAnimationView>(R.id.animationView2)
        println("Loaded: ${web.lastLoadedUrl}; WebView shown: ${activity.webView.isShown}; loader shown: ${loader.isShown}")

        assertEquals(activity.getString(R.string.start_url), web.lastLoadedUrl)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(root is ConstraintLayout)
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        assertTrue(loader.isShown)
        assertEquals(activity.getColor(R.color.status_bar_pin_up_color), activity.window.statusBarColor)
        assertTrue(web.webViewClient is PageClient)
        assertTrue(web.getJavascriptInterface("Android") is WebViewActivity.JsInterface)
        assertTrue(web.downloadListener is WebDownloadListener)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.settings.mixedContentMode)
    }
}
