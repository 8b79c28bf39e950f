package es.talrolor.mindalia_television.utils;

import android.util.Log;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchH10Test {
    @Test
    public void t() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ShadowLog.setLoggable("FA-SVC", Log.VERBOSE);
        AnalyticsTracker.Companion.getInstance().trackScreen(RuntimeEnvironment.getApplication(), "Pantalla X");
        es.talrolor.mindalia_television.TestSupport.waitFor(() -> false, 1500);
        for (ShadowLog.LogItem i : ShadowLog.getLogs()) System.out.println("LOG " + i.type + " " + i.tag + ": " + i.msg);
        System.out.println("T1 " + System.currentTimeMillis());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofDays(2));
        System.out.println("T2 " + System.currentTimeMillis() + " " + com.google.firebase.p.d_2.a());
    }
}
