package com.ixvavel.pin.up.off.screens

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the activity that [intent] names, as the system would. */
@Suppress("UNCHECKED_CAST")
fun start(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        .setup().get()

/** Starts the manifest's launcher activity and then the activity that it opens. */
fun launch(): WebViewActivity {
    val app = RuntimeEnvironment.getApplication()
    val launcher = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    return start(shadowOf(launcher).nextStartedActivity) as WebViewActivity
}

val WebViewActivity.webView: WebView
    get() = findViewById(com.ixvavel.pin.up.off.R.id.webView)
