/*
 * Checks under Robolectric that the object from a_2.a(app) is the single instance every later
 * lookup returns, and that values written through it read back through the other calls.
 */
package com.nordador.twoway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void callsReachTheOneClient() {
        Application app = RuntimeEnvironment.getApplication();
        a_2 measurement = a_2.a(app);
        // The five-argument overload must return the very object the one-argument call gave.
        assertSame(measurement, a_2.a(app, "key", "origin", "id", new Bundle()));

        measurement.a("app", "level", (Object) 5);
        // The read goes through a new a_2.a(app) lookup rather than measurement, so it also shows
        // that the stored 5 is shared.
        assertEquals(5, a_2.a(app).a("app", "", false).get("level"));
        long count = measurement.a();
        // Two reads in a row must differ by exactly one.
        assertEquals(count + 1, measurement.a());
        Bundle property = new Bundle();
        measurement.c(property);
        // The Bundle itself, not an equal one, must come back first for "app".
        assertSame(property, measurement.a("app", "").get(0));
        measurement.b("name", "app", null);
        // After the b call with a null last argument, the list for "app" is expected to be empty.
        assertEquals(0, measurement.a("app", "").size());
        assertNotNull(measurement.b(new Bundle()));
        // A null Activity is accepted, and the two strings then read back through c() and d().
        measurement.a((android.app.Activity) null, "screen", "Screen");
        assertEquals("screen", measurement.c());
        assertEquals("Screen", measurement.d());
        assertNull(measurement.f());
    }
}
