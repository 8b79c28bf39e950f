package es.talrolor.mindalia_television.utils;

/**
 * Crea de forma perezosa la instancia de AnalyticsTracker.
 */
final class AnalyticsTrackerFactory extends f.l.b.d_2 implements f.l.a.a_2<AnalyticsTracker> {
    public static final AnalyticsTrackerFactory instance = new AnalyticsTrackerFactory();

    AnalyticsTrackerFactory() {
        super(0);
    }

    @Override
    public final AnalyticsTracker a() {
        return AnalyticsTracker.Holder.INSTANCE.getInstance();
    }
}
