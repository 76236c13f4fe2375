/*
 * Routes navigation inside the activity's WebView. Chat, social, dialer, Android intent and
 * payment-scheme links are handed to other apps, and everything else loads in the WebView.
 * onPageStarted sets a flag on the owning WebViewActivity when a host containing the checked
 * substring starts loading. onPageFinished reveals the WebView and writes cookies to storage.
 * shouldOverrideUrlLoading tests its cases in a fixed order and returns at the first match;
 * returning true tells the WebView the URL was dealt with and must not be loaded.
 */
package com.ixvavel.pin.up.off.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import databinding.ActivityWebViewBinding

/**
 * Holds the binding, to toggle the WebView's visibility, and the activity, to start intents and
 * use its flag, scheme prefix and install helpers.
 */
class PageClient(
    private val binding: ActivityWebViewBinding,
    private val activity: WebViewActivity
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The WebView can start out invisible. It becomes visible when the first page finishes,
        // and later page loads leave it as it is.
        if(binding.webView.visibility == View.INVISIBLE) {
            binding.webView.visibility = View.VISIBLE
        }
        // Flushing writes the cookies the page set to persistent storage, so they survive the
        // process ending.
        CookieManager.getInstance().flush()
        Log.d("onPageLife", "onPageFinished $url")
        MainActivity.state
        if (url != "about:blank") {
            Log.d("dataSave", "saved url - $url")
        }

    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d("onPageLife", "onPageStarted $url")
        // A null URL or a URL without a host leaves the flag untouched. The flag is only ever set
        // to true here and never reset.
        if (url != null) {
            val uri = Uri.parse(url)
            val host = uri.host
            if (host != null) {
                // This is a substring match, so any host that contains the text, a subdomain
                // included, sets the flag.
                if (host.contains("pin-up")) {
                    if (!activity.isPinUpPageLoaded) {
                        activity.isPinUpPageLoaded = true
                    }
                }
            }
        }
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest
    ): Boolean {
        Log.d("tabs1_request", request.url.toString())

        // The host is given a leading dot so that a domain and its subdomains both match. For
        // example, host t.me becomes .t.me and matches, while host abct.me becomes .abct.me and
        // does not. A null host becomes .null and matches none of them.
        if (
            (request.url.scheme == "tg")
            || (".${request.url.host}".endsWith(".t.me"))
            || (".${request.url.host}".endsWith(".instagram.com"))
            || (".${request.url.host}".endsWith(".twitter.com"))
        ) {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        request.url
                    )
                )
            } catch (e: ActivityNotFoundException) {
            }
            // True is returned even when no app took the link, so the WebView never loads these
            // URLs itself.
            return true
        }

        // Phone links open the dialer with the number filled in, rather than placing a call.
        if (request.url.toString().startsWith(activity.telScheme)) {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = request.url
            try {
                activity.startActivity(callIntent)
            } catch (e: ActivityNotFoundException) {
            }
            return true
        }


        if (request.url.toString().contains("intent://#Intent")) {
            try {
                // Parse the intent
                val intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                // Only allow browsable activities to be opened from web content
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // With the explicit component and selector cleared, the system must resolve the
                // intent by its action, data and category instead of a named class.
                intent.component = null
                intent.selector = null

                // Check if the target app is installed
                val packageManager = view?.context?.packageManager!!
                val packageName = intent.`package`
                // An intent without a package skips the install check and reaches return false, so
                // the WebView loads the URL.
                if (packageName != null) {
                    // This call is made only for its NameNotFoundException, which sends a missing
                    // package to the fallback branch. Its return value is not used.
                    packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                    // The app is installed, start the activity
                    view?.context?.startActivity(intent)
                    return true
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // If the app is not installed, try to handle the fallback URL
                val fallbackUrl = request.url.toString().substringAfter("S.browser_fallback_url=", "").substringBefore(";end").replace("%3A" , ":").replace("%2F" , "/")
                if (fallbackUrl.length > 0) {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                    view?.context?.startActivity(webIntent)
                    return true
                }
            } catch (e: Exception) {
                // Any other failure is only logged, and the method then returns false, so the
                // WebView loads the URL.
                Log.e("WebViewClient", "Error parsing intent: ${e.message}")
            }
            return false

        } else {
            var result = false
            val uri = request.url.toString()

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(uri)

            // Only these payment schemes are treated as deep links. Every other URL gets the
            // superclass's answer.
            if (uri.startsWith("paytmmp://") ||
                uri.startsWith("phonepe://") ||
                uri.startsWith("upi://") ||
                uri.startsWith("tez://") ||
                uri.startsWith("machapp://")
            ) {
                try {
                    // Each named scheme maps to one package. If that package is missing, its store
                    // page opens; otherwise the VIEW intent for the URL starts.
                    if (uri.startsWith("paytmmp://")) {
                        if (!WebViewActivity.isPackageInstalled(activity, "net.one97.paytm")) {
                            activity.openPlayStore("net.one97.paytm")
                        } else {
                            activity.startActivity(intent)
                        }
                    } else if (uri.startsWith("phonepe://")) {
                        if (!WebViewActivity.isPackageInstalled(activity, "com.phonepe.app")) {
                            Log.d("tabs1_request", "opened in playstore")
                            activity.openPlayStore("com.phonepe.app")
                        } else {
                            Log.d("tabs1_request", "starts activity")
                            activity.startActivity(intent)
                        }
                    } else if (uri.startsWith("machapp://")) {
                        if (!WebViewActivity.isPackageInstalled(activity, "cl.bci.sismo.mach")) {
                            Log.d("tabs1_request", "opened in playstore")
                            activity.openPlayStore("cl.bci.sismo.mach")
                        } else {
                            Log.d("tabs1_request", "starts activity")
                            activity.startActivity(intent)
                        }
                    } else if (uri.startsWith("tez://")) {
                        if (!WebViewActivity.isPackageInstalled(activity, "com.google.android.apps.nbu.paisa.user")) {
                            Log.d("tabs1_request", "opened in playstore")
                            activity.openPlayStore("com.google.android.apps.nbu.paisa.user")
                        } else {
                            Log.d("tabs1_request", "starts activity")
                            activity.startActivity(intent)
                        }
                    } else if (uri.startsWith("upi://")) {
                        // Generic upi links go to any installed app from the activity's list. If
                        // none is installed, a dialog is shown and nothing opens.
                        if (activity.hasUpiAppInstalled()) {
                            activity.startActivity(intent)
                        } else {
                            AlertDialog.Builder(activity)
                                .setTitle("No Supported Apps Installed")
                                .setMessage("Your phone doesn't have any supported UPI apps installed.")
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        }
                    }
                    Log.d("tabs1_request", "other true")

                    // Also reached after a store page or the dialog was shown, so the WebView
                    // never loads the scheme URL itself.
                    result = true
                } catch (e: ActivityNotFoundException) {
                    Log.d("tabs1_request", "other openInExternal")
                    // When no app accepts the intent, an equivalent VIEW intent is started once
                    // more and any failure is ignored, so result stays false.
                    try {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(uri)
                            )
                        )
                    } catch (ex: Exception) {
                    }
                    result = false
                }
            } else {
                Log.d("tabs", "not handled deeplink")
                result = false
            }
            // If no branch handled the URL, the superclass decides. The default WebViewClient
            // returns false, which lets the WebView load the URL.
            return result || super.shouldOverrideUrlLoading(view, request)
        }
    }

}
