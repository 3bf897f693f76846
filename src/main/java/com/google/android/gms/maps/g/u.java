/*
 * Binder interface with a single callback, b, that takes one int argument.
 */
package com.google.android.gms.maps.g;

import android.os.IInterface;

public abstract interface u
        extends IInterface {
    public abstract void b(int reason);
}
