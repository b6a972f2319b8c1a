// Stand-in for Google Play services' Scope: an OAuth scope name handed to the sign-in options; no
// Google service is reached.
package com.google.android.gms.common.api;

public class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
