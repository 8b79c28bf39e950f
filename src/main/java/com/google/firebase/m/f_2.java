package com.google.firebase.m;

/**
 * Tells which heartbeats are due for an SDK: none, its own, the global one, or both.
 */
public interface f_2 {

    enum a_2 {
        NONE,
        SDK,
        GLOBAL,
        COMBINED
    }

    a_2 a(String str);
}
