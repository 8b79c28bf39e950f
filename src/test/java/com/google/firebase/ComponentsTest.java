package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.m.f_2.a_2;
import com.google.firebase.p.c_2;
import com.google.firebase.p.h;
import com.google.firebase.p.i;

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
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), components);
    }

    @Test
    public void heartbeatsAreDueOncePerDay() {
        com.google.firebase.m.f_2 heartbeats = container(Component.of(context, Context.class),
                com.google.firebase.m.d_2.b()).get(com.google.firebase.m.f_2.class);
        assertEquals(a_2.COMBINED, heartbeats.a("fire-a"));
        assertEquals(a_2.NONE, heartbeats.a("fire-a"));
        assertEquals(a_2.SDK, heartbeats.a("fire-b"));
        // A day passes for the global heartbeat only, then for everything.
        SharedPreferences store = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
        long dayAgo = System.currentTimeMillis() - 86400000L;
        store.edit().putLong("fire-global", dayAgo).commit();
        assertEquals(a_2.GLOBAL, heartbeats.a("fire-a"));
        store.edit().putLong("fire-global", dayAgo).putLong("fire-a", dayAgo).commit();
        assertEquals(a_2.COMBINED, heartbeats.a("fire-a"));
    }

    @Test
    public void userAgentJoinsTheRegisteredVersions() {
        i publisher = container(Component.of(context, Context.class), c_2.b(), h.a("fire-core", "20.1.0"),
                h.b("fire-app", ctx -> ctx.getPackageName())).get(i.class);
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1.0", "fire-app/es.talrolor.mindalia_television")),
                new HashSet<>(Arrays.asList(publisher.a().split(" "))));
        assertEquals("", container(c_2.b()).get(i.class).a());
    }
}
