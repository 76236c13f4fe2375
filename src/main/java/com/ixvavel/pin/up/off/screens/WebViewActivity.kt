/*
 * Hosts a full-screen WebView that loads the URL from the launching intent's url extra, and acts
 * as the owner that PageClient and the download and JavaScript helpers call back into. onCreate
 * builds the binding and installs back handling that first walks popup child WebViews. It then
 * wires a WebChromeClient that asks the user before granting page permissions and sends file
 * choosers through an activity result launcher, and finally loads the URL. Pending download
 * details live in fields that onRequestPermissionsResult reads to start a download once permission
 * is granted. The companion and the helper methods check installed apps and open store pages for
 * PageClient.
 */
package com.ixvavel.pin.up.off.screens

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.airbnb.lottie.LottieAnimationView
import com.ixvavel.pin.up.off.R
import web.WebViewController
import databinding.ActivityWebViewBinding
import download.WebDownloadListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import androidx.core.content.ContextCompat

@Suppress("UNREACHABLE_CODE")
class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    /**
     * Pending answer for the page's file chooser. It is set when a chooser opens and cleared after
     * the picker returns, so each request is answered at most once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var controller: WebViewController? = null
    private val logTag = "WebActivity"

    /**
     * The three download fields hold a pending download until it starts. startDownload resets them
     * to empty, and any empty field stops the permission callback from starting one.
     */
    internal var downloadUrl: String = ""
    internal var downloadFileName: String = ""
    internal var downloadMimeType: String = ""
    /**
     * Set to true by PageClient when a matching host starts loading, and never reset in this
     * class.
     */
    var isPinUpPageLoaded: Boolean = false
    /**
     * Builds the binding by hand. It inflates the layout, requires both the animation view and the
     * WebView to be present, and throws naming the first one missing. NONE mode skips locking, so
     * first access must not race between threads.
     */
    private val binding: ActivityWebViewBinding by lazy<ActivityWebViewBinding>(mode = LazyThreadSafetyMode.NONE) {
        val view = layoutInflater.inflate(R.layout.activity_web_view, null, false)
        // missingId switches to the WebView only after the animation view was found, so the error
        // always names the first view that is absent.
        var missingId = R.id.animationView2
        if (ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.animationView2) != null) {
            val root = view as ConstraintLayout
            val bindingWebView = ViewBindings.findChildViewById<WebView>(view, R.id.webView)
            if (bindingWebView != null) {
                return@lazy ActivityWebViewBinding(root, bindingWebView)
            }
            missingId = R.id.webView
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    companion object {
        /**
         * Shared by all instances and overwritten by every onCreate.
         */
        var initialUrl = ""

        @JvmStatic
        fun isPackageInstalled(context: Context, packageName: String): Boolean {
            val packageManager = context.packageManager
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            val resolvedActivity = intent?.resolveActivity(packageManager)
            if (resolvedActivity != null) {
                return try {
                    packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.d("tabs1_request", "exception packagemanager")
                    false
                }
            }
            return false
        }
    }


    /**
     * Launchers are registered in field initializers because registration has to happen before the
     * activity is started. This one shows a short toast and reloads the page when its picker
     * returns.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) {
        show("pprmn")
        binding.webView.reload()
    }


    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface", "RestrictedApi")
    @Suppress("DEPRECATION")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing url extra becomes the text null, because toString is called on a nullable
        // String.
        initialUrl = intent.extras?.getString("url").toString()

        // Back first acts on the newest child view of the WebView, treated as a popup window. If
        // that popup can go back it does; otherwise it is closed through the chrome client. Only
        // then does the main WebView go back, and at its first page the activity finishes.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Until the controller exists, back presses are consumed and do nothing.
                val currentWebView = controller?.webView ?: return
                val activeWebView = if (currentWebView.childCount > 0) {
                    currentWebView.getChildAt(currentWebView.childCount - 1)
                } else {
                    null
                }

                when {
                    activeWebView is WebView && activeWebView.canGoBack() -> {
                        activeWebView.goBack()
                    }
                    activeWebView is WebView -> {
                        currentWebView.webChromeClient?.onCloseWindow(activeWebView)
                    }
                    currentWebView.canGoBack() -> {
                        currentWebView.goBack()
                    }
                    else -> finish()
                }
            }
        }
        // Tied to this activity's lifecycle, so the callback is active only while the activity is
        // started.
        onBackPressedDispatcher.addCallback(this, callback)


        // The first read of binding runs the lazy inflation here and throws if a required view is
        // missing.
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_pin_up_color)


        // A page loaded over HTTPS may not load any HTTP subresources.
        binding.webView.settings.mixedContentMode =
            WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView = binding.webView

        with(binding.webView) {
            // Page scripts see JsInterface as window.Android and can call downloadImage through
            // it.
            addJavascriptInterface(JsInterface(this@WebViewActivity), "Android")
            setDownloadListener(WebDownloadListener(this@WebViewActivity))
        }
        // Both clients are handed to the controller and attached before the first load.
        controller = WebViewController(
            webView = binding.webView,
            client = PageClient(binding, this),
            chromeClient = object : WebChromeClient() {
                // Each permission request shows a dialog. Allow grants every resource asked for,
                // while Deny or cancelling calls the default handler, which denies the request.
                override fun onPermissionRequest(request: PermissionRequest) {
                    AlertDialog.Builder(this@WebViewActivity)
                        .setMessage("${request.origin} asks to use: ${request.resources.joinToString()}")
                        .setPositiveButton("Allow") { _, _ -> request.grant(request.resources) }
                        .setNegativeButton("Deny") { _, _ -> super.onPermissionRequest(request) }
                        .setOnCancelListener { super.onPermissionRequest(request) }
                        .show()
                }

                // Returning true commits to calling filePathCallback later. The chooser params are
                // not read, so the picker always offers images and returns a single file.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    // Сохраняем callback для использования после выбора файла
                    this@WebViewActivity.filePathCallback = filePathCallback

                    // Launch the file picker
                    fileChooserLauncher.launch("image/*")
                    return true
                }
            }
        )
        controller!!.attach(binding.webView)
        Log.d("dataFlow2", initialUrl)
        binding.webView.loadUrl(initialUrl)
    }

    /**
     * Saves an image passed from page JavaScript. A data URL is decoded and written straight to
     * Downloads, an http or https URL is queued with DownloadManager, and anything else is only
     * logged.
     */
    class JsInterface(private val context: Context) {
        private val logTag = "JSInterface"

        @JavascriptInterface
        fun downloadImage(base64Data: String) {
            if (base64Data.startsWith("data:image/")) {
                // The payload is everything after the first comma, and a string without a comma is
                // decoded whole. For example, data:image/png;base64,<data> gives <data>.
                val payload = base64Data.substringAfter(",", base64Data)
                try {
                    val decodedBytes = Base64.decode(payload, Base64.DEFAULT)
                    val directory =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // The MIME type is the text between data: and the first semicolon or comma.
                    // For example, image/png gives extension png, and an unknown type falls back
                    // to png.
                    val extension = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(base64Data.substring(5).substringBefore(";").substringBefore(",")) ?: "png"
                    var file = File(directory, "downloaded_image.$extension")
                    var copy = 1
                    // Existing names get a counter: downloaded_image.png first, then
                    // downloaded_image(1).png, downloaded_image(2).png and so on, until a free
                    // name is found.
                    while (file.exists()) file = File(directory, "downloaded_image(${copy++}).$extension")
                    val fos = FileOutputStream(file)
                    fos.write(decodedBytes)
                    fos.close()
                    Log.d(logTag, "Image saved to ${file.absolutePath}")
                    Toast.makeText(
                        context,
                        "Image downloaded to ${file.absolutePath}",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: IOException) {
                    Log.e(logTag, "Error saving image", e)
                    Toast.makeText(context, "Error saving image", Toast.LENGTH_LONG).show()
                }
            } else if (base64Data.startsWith("http")) {
                val request = DownloadManager.Request(Uri.parse(base64Data))
                request.setDescription("Downloading image...")
                // The title and the saved file name are both guessed from the URL alone, with no
                // content disposition or MIME type.
                request.setTitle(URLUtil.guessFileName(base64Data, null, null))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(base64Data, null, null)
                )

                val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)

                Log.d(logTag, "Image download started: $base64Data")
            } else {
                Log.e(logTag, "Unsupported image format")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1001) {  // Check if it's our permission request
            // Only the first permission's result is checked, and an empty result array, as when
            // the request is interrupted, counts as denied.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed with download
                if (downloadUrl != "" && downloadFileName != "" && downloadMimeType != "") {
                    startDownload(downloadUrl, downloadFileName, downloadMimeType)
                }
            }
        }
    }


    /**
     * Queues the download with DownloadManager into the public Downloads folder. The pending
     * fields are cleared only after enqueue succeeds, so on an exception they stay set and the
     * exception text is shown as a toast.
     */
    internal fun startDownload(url: String, fileName: String, mimeType: String) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))

            // Set the file name and destination directory
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            Toast.makeText(this, "Downloading File...", Toast.LENGTH_LONG).show()

            // Clear previous values after successful start
            downloadUrl = ""
            downloadFileName = ""
            downloadMimeType = ""
        } catch (e: Exception) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onStart() {
        super.onStart()

    }

    private fun show(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Answers the pending file chooser with the picked URI, or with null when the picker is
     * cancelled. The page needs an answer either way before it can open a chooser again.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // Handle the selected file
            filePathCallback?.onReceiveValue(arrayOf(it))
        } ?: filePathCallback?.onReceiveValue(null)
        // Clearing the callback stops a later result from reaching a chooser that was already
        // answered.
        filePathCallback = null
    }

    /**
     * Prefix that PageClient tests to send links to the dialer.
     */
    val telScheme = "tel:"

    /**
     * Returns true at the first listed package that isPackageInstalled accepts. A false result
     * makes PageClient show its no-apps dialog for upi links.
     */
    fun hasUpiAppInstalled(): Boolean {
        // List of common UPI app package names
        val upiApps = listOf(
            "net.one97.paytm",                    // Paytm
            "com.phonepe.app",                    // PhonePe
            "com.google.android.apps.nbu.paisa.user", // Google Pay
            "in.org.npci.upiapp",                // BHIM
            "in.amazon.mShop.android.shopping",   // Amazon Pay (if available)
            "com.mobikwik_new",                   // MobiKwik
            "com.axis.mobile",                   // Axis Bank UPI
            "com.snapwork.hdfc",                 // HDFC Bank UPI
            "com.sbi.lotusintouch",              // SBI UPI
            "com.csam.icici.bank.imobile",       // ICICI Bank UPI
            "com.msf.kbank.mobile",              // Kotak Bank UPI
            "com.freecharge.android",            // Freecharge
            "com.pockets.customer"
        )

        for (app in upiApps) {
            if (isPackageInstalled(this, app)) {
                return true
            }
        }
        return false
    }

    /**
     * Opens the store's web details page for the package through a plain VIEW intent, so whatever
     * app handles that link shows it. A missing handler throws ActivityNotFoundException to the
     * caller.
     */
    fun openPlayStore(packageName: String) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
        )
    }
}
