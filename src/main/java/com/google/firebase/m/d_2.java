package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Only the constructor taking a Context builds the pool of at most one thread, whose threads are
 * named by b. With no core threads and an unbounded queue, tasks run one at a time, and an idle
 * thread exits after 30 seconds.
 */
public class d_2 implements f_2 {
    private static final ThreadFactory b = runnable -> new Thread(runnable, "heartbeat-information-executor");
    private com.google.firebase.inject.Provider<g_2> a;

    d_2(Context context, Set<e_2> set) {
        this(new Lazy(() -> g_2.a(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), b));
    }

    d_2(com.google.firebase.inject.Provider<g_2> provider, Set<e_2> set, Executor executor) {
        this.a = provider;
    }


    public static com.google.firebase.components.Component<f_2> b() {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(f_2.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(e_2.class));
        // The factory reads the Context with container.a and the e_2 set with container.c,
        // matching the two dependencies declared above.
        builder.factory(container -> new d_2(container.get(Context.class), container.setOf(e_2.class)));
        return builder.build();
    }

    @Override
    public f_2.a_2 a(String str) {
        // One timestamp feeds both checks. Both run on every call, even when the first is already
        // true.
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdkHeartBeat = this.a.get().d(str, currentTimeMillis);
        boolean globalHeartBeat = this.a.get().c(currentTimeMillis);
        // The combined case must be tested first, or a call with both true would return GLOBAL.
        if (sdkHeartBeat && globalHeartBeat) {
            return f_2.a_2.COMBINED;
        }
        if (globalHeartBeat) {
            return f_2.a_2.GLOBAL;
        }
        if (sdkHeartBeat) {
            return f_2.a_2.SDK;
        }
        return f_2.a_2.NONE;
    }

}
