/*
 * Tests two Firebase components by wiring them into a ComponentRuntime by hand. One is heartbeat
 * reporting, driven here by editing its SharedPreferences store. The other is the user agent
 * string built from registered library versions. container supplies only the components passed in,
 * such as the application context registered as a Context component.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat;
import com.google.firebase.platforminfo.LibraryUserAgentPublisher;
import com.google.firebase.platforminfo.LibraryVersionComponents;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ComponentRuntime container(Component<?>... components) {
        // Runnable::run runs all work on the calling thread, so results are ready when get
        // returns. The empty list adds no registrars beyond the components passed.
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), components);
    }

    @Test
    public void heartbeatsAreDueOncePerDay() {
        HeartBeatInfo heartbeats = container(Component.of(context, Context.class),
                DefaultHeartBeatInfo.component()).get(HeartBeatInfo.class);
        // The first call for a tag is due both for that tag and globally, giving COMBINED. The
        // second call is due for neither, giving NONE. A new tag on the same day is due only for
        // itself, giving SDK.
        assertEquals(HeartBeat.COMBINED, heartbeats.getHeartBeatCode("fire-a"));
        assertEquals(HeartBeat.NONE, heartbeats.getHeartBeatCode("fire-a"));
        assertEquals(HeartBeat.SDK, heartbeats.getHeartBeatCode("fire-b"));
        // A day passes for the global heartbeat only, then for everything.
        SharedPreferences store = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
        // 86,400,000 ms is 24 hours, so storing this time makes the last send look a day old.
        long dayAgo = System.currentTimeMillis() - 86400000L;
        store.edit().putLong("fire-global", dayAgo).commit();
        assertEquals(HeartBeat.GLOBAL, heartbeats.getHeartBeatCode("fire-a"));
        // Ageing both the global entry and the fire-a entry makes both due again, which gives
        // COMBINED.
        store.edit().putLong("fire-global", dayAgo).putLong("fire-a", dayAgo).commit();
        assertEquals(HeartBeat.COMBINED, heartbeats.getHeartBeatCode("fire-a"));
    }

    @Test
    public void userAgentJoinsTheRegisteredVersions() {
        UserAgentPublisher publisher = container(Component.of(context, Context.class), LibraryUserAgentPublisher.component(),
                LibraryVersionComponents.create("fire-core", "20.1.0"),
                LibraryVersionComponents.fromContext("fire-app", ctx -> ctx.getPackageName())).get(UserAgentPublisher.class);
        // Compared as sets, so the test does not rely on the order of the space-separated parts.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1.0", "fire-app/es.talrolor.mindalia_television")),
                new HashSet<>(Arrays.asList(publisher.getUserAgent().split(" "))));
        // With no version components registered, the user agent is empty.
        assertEquals("", container(LibraryUserAgentPublisher.component()).get(UserAgentPublisher.class).getUserAgent());
    }
}
