package com.google.android.gms.ads.s;

/** Stand-in for the ads SDK's initialisation status: the stand-in has nothing to initialise. */
public final class b_2 {
}
