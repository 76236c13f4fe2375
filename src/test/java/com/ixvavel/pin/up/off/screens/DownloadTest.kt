package com.ixvavel.pin.up.off.screens

import android.Manifest
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val activity = launch()
    private val web = shadowOf(activity.webView)
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
    private val url = "https://example.com/files/get?id=7"

    private fun startPageDownload() =
        web.downloadListener.onDownloadStart(url, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)

    private fun assertQueued(url: String, fileName: String) {
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/$fileName"))
    }

    @Test
    fun pageDownloadIsQueuedUnderItsGuessedName() {
        startPageDownload()
        assertQueued(url, "report.pdf")
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageDownloadWaitsForTheStoragePermissionOnAndroid9() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        startPageDownload()
        assertEquals(0, downloads.requestCount)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)

        activity.onRequestPermissionsResult(1001, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertQueued(url, "report.pdf")
    }

    @Test
    fun downloadImageSavesDataQueuesHttpAndRefusesTheRest() {
        val android = web.getJavascriptInterface("Android") as WebViewActivity.JsInterface
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val file = File(directory.apply { mkdirs() }, "downloaded_image.png")

        android.downloadImage("data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
        assertArrayEquals(bytes, file.readBytes())
        assertEquals("Image downloaded to ${file.absolutePath}", ShadowToast.getTextOfLatestToast())

        file.delete()
        android.downloadImage("ftp://example.com/a.png")
        assertFalse(file.exists())
        assertEquals(0, downloads.requestCount)

        android.downloadImage("https://example.com/img/cat.png")
        assertQueued("https://example.com/img/cat.png", "cat.png")
    }
}
