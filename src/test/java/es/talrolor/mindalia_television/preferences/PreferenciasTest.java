/*
 * Robolectric tests of PreferenciasActivity against StubServer: its header list, and the
 * notifications checkbox that registers or removes the device token. The open helper launches the
 * activity on a given fragment and finds that fragment among those shown. The server is reset
 * after each test, so its registered ids start empty.
 */
package es.talrolor.mindalia_television.preferences;

import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PreferenciasTest {

    @BeforeClass
    public static void startServer() {
        StubServer.ensureStarted();
    }

    @After
    public void resetServer() {
        StubServer.reset();
    }

    /**
     * EXTRA_SHOW_FRAGMENT makes PreferenceActivity open straight on that fragment class. If no
     * shown fragment is an instance of it, the helper fails with an AssertionError naming the
     * class.
     */
    private static PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenciasActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        PreferenciasActivity activity = Robolectric.buildActivity(PreferenciasActivity.class, intent).setup().get();
        for (android.app.Fragment shown : activity.getFragmentManager().getFragments()) {
            if (fragment.isInstance(shown)) {
                return (PreferenceFragment) shown;
            }
        }
        throw new AssertionError(fragment.getSimpleName() + " did not open");
    }

    @Test
    public void headersListBothScreensAndEachOpens() {
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders fills a fresh empty list, so exactly two headers must come out, in this
        // order.
        Robolectric.buildActivity(PreferenciasActivity.class).setup().get().onBuildHeaders(headers);
        assertEquals(2, headers.size());
        assertEquals(PreferenciasFragment.class.getName(), headers.get(0).fragment);
        assertEquals(PrivacidadCondicionesFragment.class.getName(), headers.get(1).fragment);

        assertTrue(open(PrivacidadCondicionesFragment.class).getPreferenceScreen().getPreferenceCount() > 0);
    }

    @Test
    public void notificationsCheckboxRegistersAndRemovesTheDevice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // This stored token is what the checkbox is expected to send; commit makes sure it is
        // written before the fragment opens.
        prefs.edit().putString("registroIDGCM", "token-ajustes").commit();
        CheckBoxPreference box = (CheckBoxPreference) open(PreferenciasFragment.class).findPreference("recibirNotificaciones");
        assertNotNull(box);

        // The change listener is called directly, so the checkbox's own checked state is left
        // alone; only the boolean passed decides between register and remove.
        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        assertTrue(waitFor(() -> StubServer.registeredIds().contains("token-ajustes"), 15000));

        box.getOnPreferenceChangeListener().onPreferenceChange(box, false);
        // Removal must also set IDGCMEnviado to false; the default of true means a missing key
        // fails the check.
        assertTrue(waitFor(() -> !StubServer.registeredIds().contains("token-ajustes")
                && !prefs.getBoolean("IDGCMEnviado", true), 15000));

        // enabled again, it registers again
        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        assertTrue(waitFor(() -> StubServer.registeredIds().contains("token-ajustes"), 15000));
    }
}
