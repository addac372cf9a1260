// Stand-in for the native templates (NativeTemplateStyle), used only so the project's code runs here, with no network.
package com.google.android.ads.nativetemplates

/** The template's look; the default style keeps the template as it is. */
class NativeTemplateStyle private constructor() {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}
