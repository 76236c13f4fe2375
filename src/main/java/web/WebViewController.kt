package web

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Sets up the page's [webView] and holds its popup windows: child [WebView]s inside it.
 * File choosers and permission requests go to the given [chromeClient].
 */
class WebViewController(
    val webView: WebView,
    private val client: WebViewClient,
    private val chromeClient: WebChromeClient
) {
    private val popupClient = object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            val popup = WebView(view.context)
            attach(popup)
            webView.addView(popup, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            webView.removeView(window)
            window.destroy()
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            chromeClient.onPermissionRequest(request)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean = chromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun attach(webView: WebView) {
        with(webView.settings) {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
        webView.webViewClient = client
        webView.webChromeClient = popupClient
    }
}
