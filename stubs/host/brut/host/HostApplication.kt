/*
 * Host setup for every Robolectric run (named in robolectric.properties): installs the stand-in
 * Android Keystore provider, which a device has and Robolectric lacks. App code never does this.
 */
package brut.host

import android.app.Application

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreProvider.install()
    }
}
