/*
 * Builds components that each add one LibraryVersion to the set collected under LibraryVersion,
 * either from two fixed strings or from a version read out of the Context.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {

    public interface VersionExtractor<T> {
        String extract(T context);
    }

    /**
     * Registers a LibraryVersion built right away from the two fixed strings.
     */
    public static Component<?> create(String libraryName, String version) {
        return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    public static Component<?> fromContext(String libraryName, VersionExtractor<Context> versionExtractor) {
        Component.Builder<LibraryVersion> builder = Component.intoSetBuilder(LibraryVersion.class);
        builder.add(Dependency.required(Context.class));
        // The extractor is called inside the factory, with the Context the container supplies, not
        // when fromContext itself runs.
        builder.factory(container -> LibraryVersion.create(libraryName, versionExtractor.extract(container.get(Context.class))));
        return builder.build();
    }
}
