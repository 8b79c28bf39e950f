/*
 * Tests of MyFirebaseMessagingService.onMessageReceived, each fed a message whose data key m holds
 * a JSON payload. The service looks up news and conference details from StubServer off the calling
 * thread, so the results are polled with waitFor. The tests then check the state the service
 * leaves behind: the Persistencia session and pending flags, AppPreferences, the default shared
 * preferences and the notifications posted.
 */
package es.talrolor.mindalia_television.firebase;

import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.model.Article;
import app.model.NewsDetails;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.utils.AppPreferences;
import es.talrolor.mindalia_television.utils.Persistencia;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @BeforeClass
    public static void server() {
        StubServer.ensureStarted();
    }

    /**
     * Robolectric creates a fresh application for each test, so these fields are rebuilt with it
     * and the notification count starts at zero.
     */
    private final Persistencia app = (Persistencia) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Each call sets up a new service instance and hands it the built message.
     */
    private static void receive(RemoteMessage.Builder message) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /**
     * Every payload goes under the single data key m, which is where the service reads its JSON.
     */
    private static RemoteMessage.Builder m(String json) {
        return new RemoteMessage.Builder("x@fcm.googleapis.com").addData("m", json);
    }

    @Test
    public void conferenceMessageStoresTheConferenceAndNotifies() {
        // For conferencia 102 the stub's conferencia.php answers from conferencias.json. The test
        // expects the conference title stored as the author, the link as the date and the YouTube
        // id as the image.
        receive(m("{\"textoMensaje\":\"Hoy, en directo\",\"conferencia\":\"102\"}"));
        AppPreferences preferences = new AppPreferences(app);
        assertTrue(waitFor(preferences::isConferenceNotificationEnabled, 10000));
        NewsDetails conference = new Gson().fromJson(preferences.getConferenceDetail(), NewsDetails.class);
        assertEquals("El poder de la respiración consciente", conference.getAuthor());
        assertEquals("https://www.tv.example/conferencia/102/", conference.getDate());
        assertEquals("vRespira02", conference.getImage());
        assertEquals("102", preferences.getConferenceId());
        assertTrue(prefs.getBoolean("hayNotificacion", false));
        assertEquals("Hoy, en directo", prefs.getString("textoNotificacion", null));

        // Exactly one notification is expected. Its channel id is the app_name string, its title
        // is titulo_notificacion, its text comes from textoMensaje, and its content intent opens
        // InicioActivity.
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.getChannelId());
        assertEquals(app.getString(R.string.titulo_notificacion), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy, en directo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(InicioActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newsVideoAndReminderKeys() {
        // One message carries three keys: noticia 3 fills the article session, video sets the
        // pending video, and recordatorio_conferencia 101 stores conference details. The wait
        // covers both lookups because each finishes on its own.
        receive(m("{\"textoMensaje\":\"Novedades\",\"noticia\":\"3\",\"video\":\"vid7\",\"recordatorio_conferencia\":\"101\"}"));
        assertTrue(waitFor(() -> app.getSession() != null
                && new AppPreferences(app).isConferenceNotificationEnabled(), 10000));
        Article article = app.getSession();
        // The code keeps the title in the article's id, as ArticleFragment reads it.
        assertEquals("La radio estrena programación nocturna", article.getId());
        assertEquals("https://portal.example/noticias/3/", article.getUrl());
        assertTrue(app.isArticlePending());
        assertEquals("vid7", app.getPendingVideoId());
        assertTrue(app.isVideoPending());
        AppPreferences preferences = new AppPreferences(app);
        assertEquals("Meditación guiada para principiantes",
                new Gson().fromJson(preferences.getConferenceDetail(), NewsDetails.class).getAuthor());
        // A reminder does not store the conference id.
        assertEquals("", preferences.getConferenceId());
        // A message with several keys still posts only one notification.
        assertEquals(1, notifications.size());
    }

    @Test
    public void noDataDoesNothingAndBadJsonStillNotifies() {
        // waitFor with an always-false condition simply waits out 300 ms, giving any background
        // work time to act before the absence checks.
        receive(new RemoteMessage.Builder("x@fcm.googleapis.com"));
        waitFor(() -> false, 300);
        assertEquals(0, notifications.size());
        assertFalse(prefs.contains("hayNotificacion"));

        // Unparseable JSON must still post a notification, but must write neither hayNotificacion
        // nor textoNotificacion.
        receive(m("{not json"));
        waitFor(() -> false, 300);
        assertEquals(1, notifications.size());
        assertFalse(prefs.contains("hayNotificacion"));
        assertFalse(prefs.contains("textoNotificacion"));
    }
}
