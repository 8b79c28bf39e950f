package com.google.firebase.p;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The process-wide registry of library versions, read by c_2 each time it builds the user agent.
 */
public class d_2 {
    private static d_2 instance;
    private final Set<f_2> versions = new HashSet<>();

    public static synchronized d_2 a() {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    public Set<f_2> b() {
        return Collections.unmodifiableSet(versions);
    }
}
