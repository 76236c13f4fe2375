package download

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.DownloadListener
import android.webkit.URLUtil
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixvavel.pin.up.off.screens.WebViewActivity

/**
 * Queues what a page downloads; on Android 9 and older it first asks for the storage permission,
 * keeping the download in the activity until `onRequestPermissionsResult` starts it.
 */
class WebDownloadListener(private val activity: WebViewActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.downloadUrl = url
            activity.downloadFileName = fileName
            activity.downloadMimeType = mimeType.orEmpty()
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 1001)
        } else {
            activity.startDownload(url, fileName, mimeType.orEmpty())
        }
    }
}
