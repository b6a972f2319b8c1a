// Stand-in for Google Play services' availability check: answers from SignInService whether the
// Play services app is installed; no Google service is reached.
package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.auth.api.signin.SignInService;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SignInService.isPlayServicesInstalled() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
