package com.ixvavel.pin.up.off.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebViewControllerTest {
    private val activity = launch()
    private val webView = activity.webView
    private val chrome = shadowOf(webView).webChromeClient

    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test
    fun backGoesBackInThePopupElseClosesItElseInThePage() {
        val transport = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        assertSame(popup, webView.getChildAt(webView.childCount - 1))
        assertTrue(popup.settings.javaScriptEnabled)
        assertSame(shadowOf(webView).webViewClient, shadowOf(popup).webViewClient)

        shadowOf(webView).setCanGoBack(true)
        shadowOf(popup).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        back()
        assertEquals(-1, webView.indexOfChild(popup))
        assertEquals(0, shadowOf(webView).goBackInvocations)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun fileChooserReturnsThePickedFileOrNull() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val picked = Uri.parse("content://media/images/1")
        for ((result, expected) in listOf(Intent().setData(picked) to arrayOf(picked), null to null)) {
            var received: Array<Uri>? = arrayOf()
            assertTrue(chrome.onShowFileChooser(webView, { received = it }, params))
            val launched = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", launched.action to launched.type)
            shadowOf(activity).receiveResult(launched, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            assertArrayEquals(expected, received)
        }
    }

    @Test
    fun pagePermissionRequestsAreAnsweredOnceAsTheUserChooses() {
        val resources = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            val answers = mutableListOf<String>()
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("https://example.com/")
                override fun getResources() = resources
                override fun grant(resources: Array<String>) { answers += resources.joinToString() }
                override fun deny() { answers += "denied" }
            })
            assertTrue(answers.isEmpty())
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("https://example.com/"))
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(if (button == AlertDialog.BUTTON_POSITIVE) resources.joinToString() else "denied"), answers)
        }
    }
}
