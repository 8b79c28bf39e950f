/*
 * Robolectric tests of the two stations, the radio screen and the voice screen, each playing a
 * live stream from the local stub server. Both share one player held by the Persistencia
 * application, which also tracks which station plays and which screen is registered as its
 * listener. The tests check that stop pauses and play builds a new player and releases the old
 * one. They also check that ServiceStopper stops only the matching notification service, that one
 * station refuses to start while the other plays, and that the notification buttons drive the
 * registered station.
 */
package app.fragments;

import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.material.navigation.NavigationView;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.utils.NotificationServiceRadio;
import es.talrolor.mindalia_television.utils.NotificationServiceRadioVoz;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.ServiceStopper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private InicioActivity a;
    private Persistencia app;
    /**
     * Each player a test sees is added here so releasePlayers frees it even when an assertion
     * fails midway.
     */
    private final List<SimpleExoPlayer> players = new ArrayList<>();

    @BeforeClass
    public static void server() {
        StubServer.ensureStarted();
    }

    @After
    public void releasePlayers() {
        for (SimpleExoPlayer p : players) {
            p.release();
        }
    }

    private void launch() {
        // A fresh activity per test. app is its Persistencia application, where the player and
        // station state live.
        a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        app = (Persistencia) a.getApplication();
    }

    private Fragment open(int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The stored player is on the given local stream, reaches READY and plays (Robolectric's AudioTrack then drains it). */
    private SimpleExoPlayer assertPlays(String url) {
        // The player is read from the application when this is called, so call it after the action
        // that creates the player.
        SimpleExoPlayer p = app.getPlayer();
        players.add(p);
        boolean[] ready = {false};
        p.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Using |= keeps the flag set once READY has been seen, even if the state changes
                // afterwards.
                ready[0] |= state == Player.STATE_READY;
            }
        });
        assertEquals(url, p.getCurrentMediaItem().playbackProperties.uri.toString());
        // This allows up to 20 s for the stream to buffer and reach READY.
        assertTrue("READY", waitFor(() -> ready[0], 20000));
        assertTrue(p.getPlayWhenReady());
        return p;
    }

    private static void assertButtons(Fragment f, boolean play, boolean stop) {
        // Play enabled with stop disabled, or the reverse, shows the station's state. Both
        // disabled means the screen refused to start.
        assertEquals(play, f.getView().findViewById(R.id.btnPlayRadio).isEnabled());
        assertEquals(stop, f.getView().findViewById(R.id.btnStopRadio).isEnabled());
    }

    private static boolean[] watchRelease(SimpleExoPlayer p) {
        boolean[] released = {false};
        p.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released[0] = true;
            }
        });
        return released;
    }

    /** The control notification's channel lets it show (one of no importance hides it). */
    private void assertChannelShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("es.pp.mindalia_television").getImportance());
    }

    /** Drops the services stopped so far and returns the class names of those the action stops. */
    private List<String> stoppedBy(Runnable action) {
        ShadowApplication sa = shadowOf(app);
        // Drains the stops recorded earlier, so only those caused by the action are counted.
        while (sa.getNextStoppedService() != null) { }
        action.run();
        List<String> names = new ArrayList<>();
        // Each stopped-service intent names the class that was stopped. The list keeps their
        // order.
        for (Intent i = sa.getNextStoppedService(); i != null; i = sa.getNextStoppedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void radioPlaysLocalStreamStopPausesPlayResumesAndServiceStopperStopsIt() {
        launch();
        Fragment f = open(R.id.nav_radio);
        assertTrue(f instanceof RadioFragment);
        // Opening the screen registers the fragment as the application's radio listener and starts
        // the notification service with the start-foreground action.
        assertSame(f, app.getRadioListener());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationServiceRadio.class.getName(), service.getComponent().getClassName());
        assertEquals("es.talrolor.mindalia_television.action.startforeground", service.getAction());
        SimpleExoPlayer first = assertPlays("http://127.0.0.1:8020/live");
        assertTrue(app.isRadioPlaying());
        assertButtons(f, false, true);

        // Stop only pauses: the same player stays, but playWhenReady turns false.
        f.getView().findViewById(R.id.btnStopRadio).performClick();
        assertFalse(first.getPlayWhenReady());
        assertFalse(app.isRadioPlaying());
        assertButtons(f, true, false);

        // The release watcher goes on the paused player before play, because play is expected to
        // replace it.
        boolean[] released = watchRelease(first);
        f.getView().findViewById(R.id.btnPlayRadio).performClick();
        // Play builds a new player rather than resuming the paused one.
        assertNotSame(first, app.getPlayer());
        assertPlays("http://127.0.0.1:8020/live");
        assertTrue("the paused player is released", released[0]);
        assertTrue(app.isRadioPlaying());

        // ServiceStopper is expected to stop exactly the radio service and leave the station
        // stopped, with play enabled.
        List<String> stopped = stoppedBy(() -> ServiceStopper.stopServices(a));
        assertEquals(List.of(NotificationServiceRadio.class.getName()), stopped);
        assertFalse(app.isRadioPlaying());
        assertButtons(f, true, false);
    }

    @Test
    public void voiceStationLikewiseAndServiceStopperStopsItsService() {
        launch();
        Fragment f = open(R.id.nav_radio_voz);
        assertTrue(f instanceof RadioVozFragment);
        assertSame(f, app.getVozListener());
        SimpleExoPlayer first = assertPlays("http://127.0.0.1:8010/live");
        // The started intent is fed to a real service instance, so its notification channel exists
        // before it is checked.
        Robolectric.buildService(NotificationServiceRadioVoz.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertChannelShown();
        assertTrue(app.isVozPlaying());
        assertButtons(f, false, true);

        f.getView().findViewById(R.id.btnStopRadio).performClick();
        assertFalse(first.getPlayWhenReady());
        assertFalse(app.isVozPlaying());
        assertButtons(f, true, false);

        boolean[] released = watchRelease(first);
        f.getView().findViewById(R.id.btnPlayRadio).performClick();
        assertPlays("http://127.0.0.1:8010/live");
        assertTrue("the paused player is released", released[0]);
        assertTrue(app.isVozPlaying());

        List<String> stopped = stoppedBy(() -> ServiceStopper.stopServices(a));
        // Only the voice service is stopped. The radio service is not listed.
        assertEquals(List.of(NotificationServiceRadioVoz.class.getName()), stopped);
        assertFalse(app.isVozPlaying());
        assertButtons(f, true, false);
    }

    /** Adds a station screen straight into the frame, past the drawer's own refusal. */
    private Fragment addDirectly(Fragment f, String tag) {
        // commitNow runs the transaction at once, so the fragment's view exists when its buttons
        // are checked.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, tag).commitNow();
        return f;
    }

    @Test
    public void eachStationRefusesToStartWhileTheOtherPlays() {
        launch();
        Fragment voz = open(R.id.nav_radio_voz);
        // The voice player comes first, and it must still be the stored player after the radio
        // screen is forced in.
        SimpleExoPlayer vozPlayer = app.getPlayer();
        players.add(vozPlayer);
        // The drawer refuses the switch while voice plays, so the frame keeps the voice fragment.
        assertSame(voz, open(R.id.nav_radio));
        Fragment radio = addDirectly(new RadioFragment(), "RadioFragment");
        // The forced radio screen disables both buttons. It neither creates a player nor marks the
        // radio as playing.
        assertButtons(radio, false, false);
        assertSame(vozPlayer, app.getPlayer());
        assertFalse(app.isRadioPlaying());

        // Stopping voice through its registered listener frees the radio to start.
        app.getVozListener().requestStop();
        assertFalse(app.isVozPlaying());
        assertTrue(open(R.id.nav_radio) instanceof RadioFragment);
        SimpleExoPlayer radioPlayer = app.getPlayer();
        players.add(radioPlayer);
        assertNotSame(vozPlayer, radioPlayer);
        assertTrue(app.isRadioPlaying());
        // The reverse case: with the radio playing, the drawer keeps the radio fragment, and a
        // forced voice screen stays inert.
        assertTrue(open(R.id.nav_radio_voz) instanceof RadioFragment);
        voz = addDirectly(new RadioVozFragment(), "RadioVozFragment");
        assertButtons(voz, false, false);
        assertSame(radioPlayer, app.getPlayer());
        assertFalse(app.isVozPlaying());
    }

    @Test
    public void notificationHasPlayPauseCloseThatDriveTheRegisteredStation() {
        launch();
        Fragment f = open(R.id.nav_radio);
        SimpleExoPlayer p = app.getPlayer();
        players.add(p);
        // The started intent is delivered to a real service instance. Its last foreground
        // notification carries the big layout with the control buttons.
        NotificationServiceRadio service = Robolectric.buildService(NotificationServiceRadio.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertChannelShown();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The RemoteViews are inflated into real views so their buttons can be clicked.
        View big = n.bigContentView.apply(app, new FrameLayout(app));
        // Order matters: pause first, then play, which replaces the paused player, then close
        // last, which stops everything.
        int[] actions = {R.id.status_bar_pause, R.id.status_bar_play, R.id.status_bar_collapse};
        String[] names = {"pause", "play", "stopforeground"};
        for (int i = 0; i < 3; i++) {
            int id = actions[i];
            // Empties the started-service queue so the next intent read is the one this click
            // sent.
            while (shadowOf(app).getNextStartedService() != null) { }
            // performClick returns true only when the button has a click handler attached.
            assertTrue(big.findViewById(id).performClick());
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(NotificationServiceRadio.class.getName(), sent.getComponent().getClassName());
            // Each button sends the service an intent whose action is the shared prefix plus
            // pause, play or stopforeground.
            assertEquals("es.talrolor.mindalia_television.action." + names[i], sent.getAction());
            // Robolectric only records started services, so the test passes the intent to
            // onStartCommand itself, with a new start id.
            service.onStartCommand(sent, 0, 2);
            if (id == R.id.status_bar_pause) {
                assertFalse(p.getPlayWhenReady());
                assertFalse(app.isRadioPlaying());
                assertButtons(f, true, false);
            } else if (id == R.id.status_bar_play) {
                // Play from the notification, like the screen button, builds a new player, which
                // is tracked for release.
                assertNotSame(p, app.getPlayer());
                p = app.getPlayer();
                players.add(p);
                assertTrue(p.getPlayWhenReady());
                assertTrue(app.isRadioPlaying());
            }
        }
        // After close, the last player is idle, the station is stopped, and the service has
        // stopped itself.
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
        assertFalse(app.isRadioPlaying());
        assertButtons(f, true, false);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // No voice screen registered: the voice service stops itself instead of acting.
        NotificationServiceRadioVoz voz = Robolectric.buildService(NotificationServiceRadioVoz.class,
                new Intent("es.talrolor.mindalia_television.action.pause")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(voz).isStoppedBySelf());
    }
}
