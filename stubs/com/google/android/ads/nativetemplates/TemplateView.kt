// Stand-in for the native templates (TemplateView), used only so the project's code runs here, with no network.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

/** A template that shows a native ad's headline. */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val headline = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        addView(headline, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    // The default style changes nothing.
    fun setStyles(styles: NativeTemplateStyle) {}

    fun setNativeAd(ad: NativeAd) {
        headline.text = ad.headline
    }
}
