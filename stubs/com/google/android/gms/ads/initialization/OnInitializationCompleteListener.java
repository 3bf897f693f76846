package com.google.android.gms.ads.initialization;

/** Stand-in for the ads SDK's listener that is told when initialisation is complete. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
