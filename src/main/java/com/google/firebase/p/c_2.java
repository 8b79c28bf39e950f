package com.google.firebase.p;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {
    private final String a;
    private final d_2 b;

    c_2(Set<f_2> versionInfos, d_2 heartBeatInfo) {
        a = d(versionInfos);
        this.b = heartBeatInfo;
    }

    public static com.google.firebase.components.Component<i> b() {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(i.class);
        builder.add(Dependency.setOf(f_2.class));
        builder.factory(container -> new c_2(container.setOf(f_2.class), d_2.a()));
        return builder.build();
    }

    /**
     * Joins entries as "name/version" pairs separated by single spaces, with no trailing space.
     * Two entries give "a/1 b/2", and an empty set gives "".
     */
    private static String d(Set<f_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<f_2> it = set.iterator();
        while (it.hasNext()) {
            f_2 next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String a() {
        // The space is added only when b.b() has entries, so an empty set returns exactly the
        // prebuilt string.
        if (b.b().isEmpty()) {
            return a;
        }
        return a + " " + d(b.b());
    }
}
