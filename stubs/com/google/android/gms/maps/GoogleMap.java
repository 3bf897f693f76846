package com.google.android.gms.maps;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.g.r;
import com.google.android.gms.maps.g.t;
import com.google.android.gms.maps.g.v;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps client's map, with no renderer: it keeps the camera and the circles, and
 * reports camera events to the listeners, the moves through the binder stubs r, t and v.
 */
public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    /** The reason a move starts: 1 a gesture, 3 the app. */
    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private final List<Circle> circles = new ArrayList<>();
    private OnCameraIdleListener idleListener;
    private IBinder canceledListener;
    private IBinder moveListener;
    private IBinder startedListener;

    /** The camera now. */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera there at once. */
    public void moveCamera(CameraUpdate update) {
        moveStarted(3);
        camera = update.position;
        moved();
        idle();
    }

    /**
     * The options are dropped here; the client's map draws the circle with its centre, radius and
     * colours.
     */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles);
        circles.add(circle);
        return circle;
    }

    /** The circles on the map. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        canceledListener = new r() {
            @Override
            public void o0() {
                listener.onCameraMoveCanceled();
            }
        };
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = new t() {
            @Override
            public void g0() {
                listener.onCameraMove();
            }
        };
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        startedListener = new v() {
            @Override
            public void b(int reason) {
                listener.onCameraMoveStarted(reason);
            }
        };
    }

    /** Shifts the camera target by a drag of dx, dy pixels at the camera's zoom. */
    void drag(float dx, float dy) {
        // Uses one degrees-per-pixel value for both axes and never clamps latitude, where the
        // client's Mercator map shrinks latitude steps away from the equator and stops near the
        // poles; at zoom 2 a pixel is 360 / 1024 ≈ 0.35°.
        double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
        LatLng target = new LatLng(camera.target.latitude + dy * degreesPerPixel, camera.target.longitude - dx * degreesPerPixel);
        camera = CameraPosition.fromLatLngZoom(target, camera.zoom);
        moved();
    }

    void moveStarted(int reason) {
        transact(startedListener, reason);
    }

    void moved() {
        transact(moveListener, null);
    }

    void canceled() {
        transact(canceledListener, null);
    }

    void idle() {
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    private static void transact(IBinder listener, Integer reason) {
        if (listener == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            if (reason != null) {
                data.writeInt(reason);
            }
            listener.transact(1, data, reply, 0);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
