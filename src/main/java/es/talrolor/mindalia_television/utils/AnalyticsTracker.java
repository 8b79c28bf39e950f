package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * One shared tracker, reached through Companion.getLazyInstance(). The private constructor prevents
 * other instances.
 */
public final class AnalyticsTracker {
    private FirebaseAnalytics firebaseAnalytics;

    private AnalyticsTracker() { }

    public void trackScreen(Context context, String screen) {
        // The analytics instance is fetched on every call, so this field only holds the one last
        // used.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Obtenemos el Firebase Analytics

        // Enviamos el evento de pantalla
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screen);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Built from AnalyticsTrackerFactory.instance, whose invoke() returns the tracker held in Holder.
     */
    private static final kotlin.Lazy lazyInstance = kotlin.LazyKt.lazy(AnalyticsTrackerFactory.instance);

    public static AnalyticsTracker getLazyInstance() {
        return (AnalyticsTracker) lazyInstance.getValue();
    }

    /**
     * Encapsula la lazy instance de AnalyticsTracker
     */
    public static final class Companion {
        private Companion() {
        }

        public final AnalyticsTracker getLazyInstance() {
            return AnalyticsTracker.getLazyInstance();
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Mantiene la única instancia de AnalyticsTracker.
     */
    static final class Holder {
        public static final Holder INSTANCE = new Holder();
        /**
         * The single tracker, created when Holder is first loaded.
         */
        private static final AnalyticsTracker tracker = new AnalyticsTracker();

        private Holder() {
        }

        public final AnalyticsTracker getInstance() {
            return tracker;
        }
    }
}
