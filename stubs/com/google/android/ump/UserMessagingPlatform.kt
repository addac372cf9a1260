// Stand-in for the User Messaging Platform (UserMessagingPlatform, ConsentInformation,
// ConsentRequestParameters, FormError), used only so the project's code runs here, with no network.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Answers come on the main looper, like the real SDK's. */
private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** No consent form is ever required here, so closing "the form" happens at once with no error. */
object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) =
        onMain { listener.onConsentFormDismissed(null) }

    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) =
        onMain { listener.onConsentFormDismissed(null) }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

/** Consent that always allows ad requests and needs no privacy-options entry point. */
class ConsentInformation internal constructor() {
    val privacyOptionsRequirementStatus get() = PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun canRequestAds() = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) = onMain { onSuccess.onConsentInfoUpdateSuccess() }

    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        // Nothing is asked of the user here, so the under-age tag changes nothing.
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val errorCode: Int, val message: String)
