package com.google.android.gms.ads.initialization;

/** Stand-in for the ads SDK's initialisation status: the stand-in has nothing to initialise. */
public final class InitializationStatus {
}
