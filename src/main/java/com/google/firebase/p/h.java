package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.q;

public class h {

    public interface a_2<T> {
        String a(T context);
    }

    /**
     * Registers an f_2 built right away from the two fixed strings.
     */
    public static com.google.firebase.components.d_2<?> a(String str, String str2) {
        return com.google.firebase.components.d_2.g(f_2.a(str, str2), f_2.class);
    }

    /**
     * The version is computed from the Context only when the container builds the component.
     */
    public static com.google.firebase.components.d_2<?> b(String str, a_2<Context> versionExtractor) {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f_2.class);
        builder.b(q.i(Context.class));
        builder.f(container -> f_2.a(str, versionExtractor.a(container.a(Context.class))));
        return builder.d();
    }
}
