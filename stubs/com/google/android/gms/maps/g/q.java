package com.google.android.gms.maps.g;

import android.os.IInterface;

/**
 * Stand-in: the camera-move-canceled listener interface that r implements; called by r for
 * transaction code 1.
 */
public abstract interface q
        extends IInterface {
    public abstract void o0();
}
