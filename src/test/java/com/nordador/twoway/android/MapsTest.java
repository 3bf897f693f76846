/*
 * Tests the map screen under Robolectric. A drag on the map must move the camera by an exact
 * pixel-to-degree amount, and confirming must store a local channel at the new centre, labelled
 * from a Geocoder answer that Places supplies. Places shadows Geocoder with fixed results and
 * records the calling thread, so the test can also check that the lookup ran off the main thread.
 * The second test feeds Parcels straight to three camera listener stubs and checks which
 * transaction code each accepts and what it passes on.
 */
package com.nordador.twoway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.g.r;
import com.google.android.gms.maps.g.t;
import com.google.android.gms.maps.g.v;
import com.google.android.gms.maps.model.LatLng;
import com.nordador.twoway.android.model.Coordinates;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.android.ui.MapsActivity;
import com.nordador.twoway.androidvk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsTest.Places.class)
public class MapsTest {

    /** The host has no geocoding data: here the first place has no name, the second only an admin area. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Written by whichever thread runs the lookup, and read by the test only after the
         * activity has finished.
         */
        static Thread asker;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asker = Thread.currentThread();
            Address canton = new Address(Locale.US);
            canton.setAdminArea("Zug");
            // The nameless Address comes first, so the label "Zug" can only come from the second
            // one's admin area.
            return Arrays.asList(new Address(Locale.US), canton);
        }
    }

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @Test
    public void draggedMapSetsLocalChannelThere() throws Exception {
        // A local channel at 47, 8, so the map opens centred there.
        UserId local = new UserId(new Coordinates(47.0, 8.0));
        AppState.getInstance().getChannel().setValue(local);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // A one-slot array lets the lambda hand the map back; getMapAsync is expected to call back
        // before it returns, or map[0] is still null on the next line.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(ready -> map[0] = ready);
        // The map opens at zoom 10.
        assertEquals(10, map[0].getCameraPosition().zoom, 0);

        View surface = activity.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // One drag gesture: down at 100,100, then move and up at 200,150, which is 100 px right
        // and 50 px down.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 150, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 150, 0));
        // At zoom 10 the world is 256 × 1024 = 262144 px wide, so one pixel is 360 / 262144 ≈
        // 0.001373 degrees.
        double degreesPerPixel = 360 / (256 * Math.pow(2, 10));
        LatLng target = map[0].getCameraPosition().target;
        // Dragging down moves the centre north and dragging right moves it west: 47.0 + 50 ×
        // 0.001373 ≈ 47.0687 and 8.0 − 100 × 0.001373 ≈ 7.8627.
        assertEquals(47.0 + 50 * degreesPerPixel, target.latitude, 1e-9);
        assertEquals(8.0 - 100 * degreesPerPixel, target.longitude, 1e-9);
        // After the drag the map holds exactly one circle.
        assertEquals(1, map[0].getCircles().size());

        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(2).performClick();
        // The geocoder answer arrives on another thread, so the test runs the looper until the
        // screen closes.
        Harness.await(activity::isFinishing);
        // The lookup must not have run on the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), Places.asker);
        UserId channel = AppState.getInstance().getChannel().getValue();
        assertTrue(channel.isLocal());
        // The channel's coordinates must equal the camera target exactly, and its label must be
        // the admin area of the second Address.
        assertEquals(new Coordinates(target.latitude, target.longitude), channel.getCoordinates());
        assertEquals("Zug", channel.getLabel());
    }

    @Test
    public void cameraListenerStubsHandleTransactionOne() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each stub appends what it received, so the list records both the order of calls and
        // their arguments.
        r canceled = new r() {
            @Override
            public void o0() {
                calls.add("canceled");
            }
        };
        t moved = new t() {
            @Override
            public void g0() {
                calls.add("moved");
            }
        };
        v started = new v() {
            @Override
            public void b(int reason) {
                calls.add("started " + reason);
            }
        };
        Parcel data = Parcel.obtain();
        // The int that the stub for code 1 is expected to pass on to b.
        data.writeInt(3);
        // Code 1 must be handled, returning true, on all three stubs.
        assertTrue(started.transact(1, data, Parcel.obtain(), 0));
        assertTrue(moved.transact(1, Parcel.obtain(), Parcel.obtain(), 0));
        assertTrue(canceled.transact(1, Parcel.obtain(), Parcel.obtain(), 0));
        // Code 2 is not handled: transact returns false, and nothing is added to calls.
        assertFalse(started.transact(2, data, Parcel.obtain(), 0));
        assertFalse(moved.transact(2, Parcel.obtain(), Parcel.obtain(), 0));
        assertFalse(canceled.transact(2, Parcel.obtain(), Parcel.obtain(), 0));
        // Exactly three entries show that only the code-1 transactions reached the overridden
        // methods.
        assertEquals(Arrays.asList("started 3", "moved", "canceled"), calls);
    }
}
