package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the ads SDK's entry point: no ads service is contacted. */
public final class MobileAds {
    private MobileAds() { }

    /**
     * Calls the listener at once, on the caller's thread; the SDK calls it later, once
     * initialisation has finished.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
