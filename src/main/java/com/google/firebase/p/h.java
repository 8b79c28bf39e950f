package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Dependency;

public class h {

    public interface a_2<T> {
        String a(T context);
    }

    /**
     * Registers an f_2 built right away from the two fixed strings.
     */
    public static com.google.firebase.components.Component<?> a(String str, String str2) {
        return com.google.firebase.components.Component.intoSet(f_2.a(str, str2), f_2.class);
    }

    /**
     * The version is computed from the Context only when the container builds the component.
     */
    public static com.google.firebase.components.Component<?> b(String str, a_2<Context> versionExtractor) {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.intoSetBuilder(f_2.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(container -> f_2.a(str, versionExtractor.a(container.get(Context.class))));
        return builder.build();
    }
}
