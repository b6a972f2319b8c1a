// Stand-in for Google Play services' Scopes names used by the sign-in stand-in; no Google service
// is reached.
package com.google.android.gms.common;

public final class Scopes {
    public static final String PROFILE = "profile";
}
