package es.talrolor.mindalia_television.utils;

import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import es.talrolor.mindalia_television.activities.InicioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /**
     * The real firebase-analytics logs each screen view it takes (tag FA, verbose). Analytics
     * starts on the first trackScreen and counts the app in the foreground only from the next
     * resume, so the screen is paused and resumed once.
     */
    @Test
    public void resumedScreenReachesFirebaseAnalytics() {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        Robolectric.buildActivity(InicioActivity.class).setup().pause().resume();
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("FA").stream().anyMatch(l ->
                l.msg.startsWith("Logging screen view with name, class: Pantalla de Inicio, InicioActivity")), 10000));
    }
}
