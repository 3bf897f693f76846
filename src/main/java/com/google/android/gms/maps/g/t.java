/*
 * Binder stub that turns an incoming transaction into a call to g0, which subclasses implement. No
 * data is read from the request parcel.
 */
package com.google.android.gms.maps.g;

import android.os.Parcel;

public abstract class t
        extends b.a.b.a.d.d.b_2
        implements s {
    public t() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveListener");
    }

    /**
     * Any code other than 1 returns false, meaning the transaction is not handled here. Code 1
     * calls g0 and then writes a no-exception reply.
     */
    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        // Only transaction code 1 is handled
        if (code != 1) {
            return false;
        }
        g0();
        reply.writeNoException();
        return true;
    }
}
