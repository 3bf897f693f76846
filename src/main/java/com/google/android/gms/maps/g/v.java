/*
 * Binder stub that, for transaction code 1 only, reads one int from the request parcel and passes
 * it to b, which subclasses implement.
 */
package com.google.android.gms.maps.g;

import android.os.Parcel;

public abstract class v
        extends b.a.b.a.d.d.b_2
        implements u {
    public v() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveStartedListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        // Only transaction code 1 is handled
        if (code != 1) {
            return false;
        }
        // The int is read before any reply is written. The reply holds only the no-exception
        // marker.
        b(data.readInt());
        reply.writeNoException();
        return true;
    }
}
