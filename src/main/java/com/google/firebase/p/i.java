package com.google.firebase.p;

/**
 * Publishes the user agent: the "name/version" pairs of the libraries in use.
 */
public interface i {
    String a();
}
