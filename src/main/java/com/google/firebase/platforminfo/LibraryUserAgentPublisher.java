/*
 * Builds a user-agent string of name/version pairs. The LibraryVersion set injected at
 * construction is formatted once and kept, while the versions held by the
 * GlobalLibraryVersionRegistrar are read and appended on each getUserAgent call.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryUserAgentPublisher implements UserAgentPublisher {
    private final String componentVersions;
    private final GlobalLibraryVersionRegistrar registrar;

    LibraryUserAgentPublisher(Set<LibraryVersion> versionInfos, GlobalLibraryVersionRegistrar registrar) {
        // Formatted here once, so the string reflects the set as it is at construction time.
        componentVersions = toUserAgent(versionInfos);
        this.registrar = registrar;
    }

    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(container -> new LibraryUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }

    /**
     * Joins the entries as name/version, separated by single spaces with none trailing, in the
     * set's iteration order; for example, entries (a, 1) and (b, 2) give "a/1 b/2", and an empty
     * set gives an empty string.
     */
    private static String toUserAgent(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // The space is added only when the registrar has entries, so an empty set returns exactly
        // the prebuilt string.
        if (registrar.getRegisteredVersions().isEmpty()) {
            return componentVersions;
        }
        return componentVersions + " " + toUserAgent(registrar.getRegisteredVersions());
    }
}
