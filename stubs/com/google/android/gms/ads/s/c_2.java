package com.google.android.gms.ads.s;

/** Stand-in for the ads SDK's listener that is told when initialisation is complete. */
public interface c_2 {
    void a(b_2 initializationStatus);
}
