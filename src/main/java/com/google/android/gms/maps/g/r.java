package com.google.android.gms.maps.g;

import android.os.Parcel;

public abstract class r
        extends b.a.b.a.d.d.b_2
        implements q {
    public r() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveCanceledListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        // Only transaction code 1 is handled
        if (code != 1) {
            return false;
        }
        o0();
        reply.writeNoException();
        return true;
    }
}
