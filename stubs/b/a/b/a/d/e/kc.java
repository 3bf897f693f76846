/*
 * A lazily made process-wide singleton, reached through either a(...) factory, records event
 * names, keyed values, bundles, a name set and the screen pair under one lock; the list and map
 * getters return copies, a() counts up from 1, and b(), d() and e() give null.
 */
package b.a.b.a.d.e;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the client of Google Play services' analytics service: one plain in-memory client
 * per process that keeps what it is given and answers from that. Nothing is sent anywhere.
 */
public final class kc {

    private static kc instance;

    private final a_2 wrapper = new a_2(this);
    private final Map<String, Object> values = new HashMap<>();
    private final List<Bundle> bundles = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final Set<String> names = new HashSet<>();
    private long counter;
    private String screenName;
    private String screenClass;

    private kc() { }

    public static synchronized kc a(Context context) {
        if (instance == null) {
            instance = new kc();
        }
        return instance;
    }

    public static kc a(Context context, String first, String second, String third, Bundle bundle) {
        return a(context);
    }

    /** The a_2 that wraps this client. */
    public a_2 f() {
        return wrapper;
    }

    public synchronized long a() {
        return ++counter;
    }

    public synchronized List<Bundle> a(String first, String second) {
        return new ArrayList<>(bundles);
    }

    public synchronized Map<String, Object> a(String first, String second, boolean flag) {
        return new HashMap<>(values);
    }

    public synchronized void a(Activity activity, String first, String second) {
        screenName = first;
        screenClass = second;
    }

    public synchronized Bundle a(Bundle bundle, boolean flag) {
        return flag ? new Bundle(bundle) : null;
    }

    public synchronized void a(String value) {
        names.add(value);
    }

    public synchronized void a(String first, String second, Bundle bundle) {
        events.add(second);
    }

    public synchronized void a(String first, String second, Object object) {
        values.put(second, object);
    }

    public synchronized void a(Bundle bundle) {
        bundles.add(bundle);
    }

    public synchronized String b() {
        return null;
    }

    public synchronized void b(String value) {
        names.remove(value);
    }

    public synchronized void b(String first, String second, Bundle bundle) {
        bundles.clear();
    }

    /** How many events of that name were logged. */
    public synchronized int c(String value) {
        int count = 0;
        for (String event : events) {
            if (event.equals(value)) {
                count++;
            }
        }
        return count;
    }

    public synchronized String c() {
        return screenClass;
    }

    public synchronized String d() {
        return null;
    }

    public synchronized String e() {
        return null;
    }

    public synchronized String g() {
        return screenName;
    }
}
