package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Only the constructor taking a Context builds the pool of at most one thread, whose threads are
 * named by THREAD_FACTORY. With no core threads and an unbounded queue, tasks run one at a time,
 * and an idle thread exits after 30 seconds.
 */
public class DefaultHeartBeatInfo implements HeartBeatInfo {
    private static final ThreadFactory THREAD_FACTORY = runnable -> new Thread(runnable, "heartbeat-information-executor");
    private Provider<HeartBeatStorage> storageProvider;

    DefaultHeartBeatInfo(Context context, Set<HeartBeatConsumer> consumers) {
        this(new Lazy<>(() -> HeartBeatStorage.getInstance(context)), consumers, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), THREAD_FACTORY));
    }

    DefaultHeartBeatInfo(Provider<HeartBeatStorage> provider, Set<HeartBeatConsumer> consumers, Executor executor) {
        this.storageProvider = provider;
    }


    public static Component<HeartBeatInfo> component() {
        Component.Builder<HeartBeatInfo> builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        // The factory reads the Context and the consumer set, matching the two dependencies
        // declared above.
        builder.factory(container -> new DefaultHeartBeatInfo(container.get(Context.class), container.setOf(HeartBeatConsumer.class)));
        return builder.build();
    }

    @Override
    public HeartBeat getHeartBeatCode(String sdk) {
        // One timestamp feeds both checks. Both run on every call, even when the first is already
        // true.
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdkHeartBeat = this.storageProvider.get().shouldSendSdkHeartBeat(sdk, currentTimeMillis);
        boolean globalHeartBeat = this.storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
        // The combined case must be tested first, or a call with both true would return GLOBAL.
        if (sdkHeartBeat && globalHeartBeat) {
            return HeartBeat.COMBINED;
        }
        if (globalHeartBeat) {
            return HeartBeat.GLOBAL;
        }
        if (sdkHeartBeat) {
            return HeartBeat.SDK;
        }
        return HeartBeat.NONE;
    }

}
