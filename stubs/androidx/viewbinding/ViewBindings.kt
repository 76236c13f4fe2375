// Stand-in for androidx.viewbinding's ViewBindings, which no registry here serves: only the member
// that the project calls, written from its caller.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /** Finds the view with [id] among the descendants of [rootView], or `null`. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (index in 0 until rootView.childCount) {
            rootView.getChildAt(index).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
