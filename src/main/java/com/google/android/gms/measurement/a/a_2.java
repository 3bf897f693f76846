/*
 * Thin wrapper that forwards every call to one kc client held in a final field. The static
 * factories obtain a kc through kc.a with the given arguments and return that client's f() result,
 * so callers never build kc themselves. Instance methods pass their arguments straight through,
 * and getters return kc's values unchanged.
 */
package com.google.android.gms.measurement.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import b.a.b.a.d.e.kc;

import java.util.List;
import java.util.Map;

public class a_2
{
    /**
     * Set once in the constructor and used by every instance method.
     */
    private final kc a;

    public a_2(kc client)
    {
        this.a = client;
    }

    /**
     * Returns the wrapper produced by the context-scoped kc, not a fresh a_2 built here.
     */
    public static a_2 a(Context context) {
        return kc.a(context).f();
    }

    public static a_2 a(Context context, String first, String second, String third, Bundle bundle) {
        return kc.a(context, first, second, third, bundle).f();
    }

    public long a()
    {
        return this.a.a();
    }

    public List<Bundle> a(String first, String second) {
        return this.a.a(first, second);
    }

    public Map<String, Object> a(String first, String second, boolean flag) {
        return this.a.a(first, second, flag);
    }

    public void a(Activity activity, String first, String second) {
        this.a.a(activity, first, second);
    }

    /**
     * Passes false as the second argument of kc.a(Bundle, boolean) and discards any result.
     * b(Bundle) uses the same call with true and returns its Bundle.
     */
    public void a(Bundle bundle) {
        this.a.a(bundle, false);
    }

    public void a(String value) {
        this.a.a(value);
    }

    public void a(String first, String second, Bundle bundle) {
        this.a.a(first, second, bundle);
    }

    public void a(String first, String second, Object object) {
        this.a.a(first, second, object);
    }

    /**
     * Same kc call as a(Bundle), but with true, and the returned Bundle is passed back to the
     * caller.
     */
    public Bundle b(Bundle bundle) {
        return this.a.a(bundle, true);
    }

    public String b() {
        return this.a.b();
    }

    public void b(String value) {
        this.a.b(value);
    }

    public void b(String first, String second, Bundle bundle) {
        this.a.b(first, second, bundle);
    }

    public int c(String value) {
        return this.a.c(value);
    }

    /**
     * The getter names here do not match the kc methods they call: c() reads kc.g(), d() reads
     * kc.c(), e() reads kc.d() and f() reads kc.e().
     */
    public String c() {
        return this.a.g();
    }

    public void c(Bundle bundle) {
        this.a.a(bundle);
    }

    public String d() {
        return this.a.c();
    }

    public String e() {
        return this.a.d();
    }

    public String f() {
        return this.a.e();
    }
}
