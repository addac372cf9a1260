/*
 * The application class named in the manifest. It installs the sleep timer before any activity is
 * created and sets the child-directed ad configuration before any ad request.
 */
package welvara.kids.v4

import android.app.Application
import welvara.kids.ads.AdsConsent

class KidsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SleepTimer.install(this)
        AdsConsent.applyChildDirectedConfig()
    }
}
