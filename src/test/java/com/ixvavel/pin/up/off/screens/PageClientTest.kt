package com.ixvavel.pin.up.off.screens

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageClientTest {
    private val activity = launch()
    private val web = shadowOf(activity.webView)

    private fun open(url: String): Boolean = web.webViewClient.shouldOverrideUrlLoading(
        activity.webView,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    )

    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /** Installs [packageName] with a launcher activity, as an installed app has. */
    private fun install(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(activity.packageManager).run {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            })
        }
    }

    @Test
    fun pageLifeMarksPinUpHostsAndShowsTheFinishedPage() {
        web.performSuccessfulPageLoadClientCallbacks()
        activity.webView.loadUrl("https://example.com/")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isPinUpPageLoaded)
        assertEquals(View.VISIBLE, activity.webView.visibility)

        activity.webView.loadUrl("https://www.pin-up.example/games")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isPinUpPageLoaded)
    }

    @Test
    fun externalLinksOpenOutsideAndTelOpensTheDialer() {
        for (url in listOf("tg://resolve?domain=x", "https://t.me/x", "https://instagram.com/x", "https://twitter.com/x")) {
            assertTrue(open(url))
            assertEquals(Intent.ACTION_VIEW to url, started()!!.let { it.action to it.dataString })
        }
        assertTrue(open("tel:+100200"))
        assertEquals(Intent.ACTION_DIAL to "tel:+100200", started()!!.let { it.action to it.dataString })

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(open("https://t.me/nobody-handles-this"))
        assertTrue(open("tel:+100200"))
    }

    @Test
    fun intentLinksStartTheInstalledAppElseTheFallback() {
        install("com.example.target")
        assertTrue(open("intent://#Intent;scheme=app;package=com.example.target;end"))
        val intent = started()!!
        assertEquals("com.example.target", intent.`package`)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)

        assertTrue(open("intent://#Intent;package=com.example.missing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end"))
        assertEquals("https://example.com/app", started()!!.dataString)

        assertFalse(open("intent://#Intent;scheme=app;end"))
        assertNull(started())
    }

    @Test
    fun paymentLinksStartTheirAppElseThePlayStore() {
        val apps = mapOf(
            "paytmmp://pay" to "net.one97.paytm",
            "phonepe://pay" to "com.phonepe.app",
            "tez://upi/pay" to "com.google.android.apps.nbu.paisa.user",
            "machapp://pay" to "cl.bci.sismo.mach"
        )
        for ((url, packageName) in apps) {
            assertTrue(open(url))
            assertEquals("https://play.google.com/store/apps/details?id=$packageName", started()!!.dataString)
            install(packageName)
            assertTrue(open(url))
            assertEquals(url, started()!!.dataString)
        }
        assertFalse(open("https://example.com/pay"))
        assertNull(started())
    }

    @Test
    fun upiLinksNeedAnUpiApp() {
        assertTrue(open("upi://pay?pa=x@bank"))
        assertNull(started())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("No Supported Apps Installed",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())

        install("in.org.npci.upiapp")
        assertTrue(open("upi://pay?pa=x@bank"))
        assertEquals("upi://pay?pa=x@bank", started()!!.dataString)
    }
}
