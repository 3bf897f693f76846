/*
 * Binder interface exposing one no-argument callback, g0, for remote calls.
 */
package com.google.android.gms.maps.g;

import android.os.IInterface;

public abstract interface s
        extends IInterface {
    public abstract void g0();
}
