package es.talrolor.mindalia_television.activities;

import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import es.talrolor.mindalia_television.firebase.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.ensureStarted();
    }

    @After
    public void resetServer() {
        StubServer.reset();
    }

    /**
     * MisPreferencias is a private file separate from the default shared preferences, which hold
     * IDGCMEnviado; the tests read both.
     */
    private static SharedPreferences misPreferencias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /** Launches the splash and lets its version check answer; returns what it started, or null. */
    private static Intent launch(StartActivity[] started) {
        // The caller's array receives the activity, so a test can still reach it later, for
        // instance to read the store intent it started for a result.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        started[0] = activity;
        ShadowActivity shadow = shadowOf(activity);
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it;
        // when only a dialog appeared, as with a mandatory update, the result is null.
        waitFor(() -> shadow.peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null, 15000);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void splashOpensMainScreenAndRegistersTheToken() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The token is handed to the service before launch; the splash is then expected to post it
        // to the stub's registrar_dispositivo endpoint.
        service.onNewToken("token-uno");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        Intent next = launch(new StartActivity[1]);

        assertEquals(InicioActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(waitFor(() -> prefs.getBoolean("IDGCMEnviado", false), 15000));
        assertTrue(StubServer.registeredIds().contains("token-uno"));
        assertTrue(misPreferencias().getBoolean("upgradeBD", false));

        // A repeated registration counts as sent too.
        prefs.edit().putBoolean("IDGCMEnviado", false).commit();
        launch(new StartActivity[1]);
        assertTrue(waitFor(() -> prefs.getBoolean("IDGCMEnviado", false), 15000));
    }

    @Test
    public void versionRepliesDecideWhatOpens() {
        StartActivity[] splash = new StartActivity[1];

        // A production reply with versionCode 7 must store actualizacion=true and
        // versionCodeUltima=7 and still open InicioActivity.
        StubServer.setVersionReply("{\"ultimaVersion\":{\"versionCode\":7,\"tipoVersion\":\"produccion\"}}");
        assertEquals(InicioActivity.class.getName(), launch(splash).getComponent().getClassName());
        assertTrue(misPreferencias().getBoolean("actualizacion", false));
        assertEquals(7, misPreferencias().getInt("versionCodeUltima", 0));

        // The file is cleared so that a leftover actualizacion=true cannot make the beta check
        // pass.
        misPreferencias().edit().clear().commit();
        StubServer.setVersionReply("{\"ultimaVersion\":{\"versionCode\":7,\"tipoVersion\":\"beta\"}}");
        assertEquals(InicioActivity.class.getName(), launch(splash).getComponent().getClassName());
        assertFalse(misPreferencias().getBoolean("actualizacion", false));

        // A plain-text reply and an HTML reply are both unreadable as JSON; the splash must still
        // go on to InicioActivity.
        StubServer.setVersionReply("No encuentro el fichero de versi\u00f3n");
        assertEquals(InicioActivity.class.getName(), launch(splash).getComponent().getClassName());
        StubServer.setVersionReply("<html>En mantenimiento</html>");
        assertEquals(InicioActivity.class.getName(), launch(splash).getComponent().getClassName());

        // Here ultimaVersionObligatoria has versionCode 3, so the splash must show a dialog
        // instead of starting anything, which makes launch return null.
        StubServer.setVersionReply("{\"ultimaVersion\":{\"versionCode\":1,\"tipoVersion\":\"produccion\"},"
                + "\"ultimaVersionObligatoria\":{\"versionCode\":3,\"tipoVersion\":\"produccion\"}}");
        assertNull(launch(splash));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the button click, so the Play Store
        // intent is recorded before it is read; the splash must not be finishing while the update
        // is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(splash[0]).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=es.talrolor.mindalia_television", store.getDataString());
        assertFalse(splash[0].isFinishing());
    }
}
