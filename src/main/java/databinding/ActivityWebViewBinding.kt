package databinding

import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout

/** The views of `R.layout.activity_web_view` that `WebViewActivity` binds. */
class ActivityWebViewBinding(
    val root: ConstraintLayout,
    val webView: WebView
)
