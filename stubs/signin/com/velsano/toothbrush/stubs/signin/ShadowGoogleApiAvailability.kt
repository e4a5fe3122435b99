// Stands for Google Play services being present on the device (a Robolectric shadow).
package com.velsano.toothbrush.stubs.signin

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services being installed, enabled and up to date on the device. A test
 * uses it with @Config(shadows = [ShadowGoogleApiAvailability::class]).
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
