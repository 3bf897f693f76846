package b.a.b.a.d.d;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Stand-in for the Binder base class of the Google Play services client that the maps listener
 * stubs (com.google.android.gms.maps.g.r, t, v) extend: every transaction is handed to a(...).
 */
public class b_2 extends Binder implements IInterface {

    protected b_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Handles one transaction; false where it is not handled. */
    protected boolean a(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return a(code, data, reply, flags);
    }
}
