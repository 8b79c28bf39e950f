/*
 * Zero-argument Kotlin function used by AnalyticsTracker's lazy field; each invoke() returns the
 * single tracker held in AnalyticsTracker.Holder, so the lazy value and Holder share one instance.
 */
package es.talrolor.mindalia_television.utils;

/**
 * Crea de forma perezosa la instancia de AnalyticsTracker.
 */
final class AnalyticsTrackerFactory extends kotlin.jvm.internal.Lambda<AnalyticsTracker> implements kotlin.jvm.functions.Function0<AnalyticsTracker> {
    public static final AnalyticsTrackerFactory instance = new AnalyticsTrackerFactory();

    AnalyticsTrackerFactory() {
        super(0);
    }

    @Override
    public final AnalyticsTracker invoke() {
        return AnalyticsTracker.Holder.INSTANCE.getInstance();
    }
}
