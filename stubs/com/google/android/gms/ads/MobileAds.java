package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.s.b_2;
import com.google.android.gms.ads.s.c_2;

/** Stand-in for the ads SDK's entry point: no ads service is contacted. */
public final class MobileAds {
    private MobileAds() { }

    public static void initialize(Context context, c_2 listener) {
        listener.a(new b_2());
    }
}
