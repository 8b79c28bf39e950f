/*
 * Robolectric tests of the conference list that InicioActivity opens on, run against the local
 * stub server. The class setup starts that server once and loads the same JSON fixtures the server
 * serves, so each test compares what the screen shows with fixture data rather than fixed strings.
 * openList builds a fresh activity and waits for page 1. From there the tests cover paging, the
 * detail screen and going back, the banner link and its fallback, the empty state, and answers
 * that arrive after the activity is destroyed.
 */
package app.fragments;

import static es.talrolor.mindalia_television.TestSupport.card;
import static es.talrolor.mindalia_television.TestSupport.scrollToEndOfflineThenOnline;
import static es.talrolor.mindalia_television.TestSupport.text;
import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.utils.Persistencia;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    /** stubs/data/conferencias.json in order, and the banner's link from pantalla_inicio.json. */
    static final List<JsonObject> CONFS = new ArrayList<>();
    /**
     * Null until setup finds a banner entry. With several banner entries, the last one read wins.
     */
    static String bannerLink;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
        for (JsonElement e : read("conferencias.json")) {
            CONFS.add(e.getAsJsonObject());
        }
        // Only entries whose tipo is banner matter. An entry without tipo, or a banner without
        // enlace, throws here and fails the whole class before any test runs.
        for (JsonElement e : read("pantalla_inicio.json")) {
            if (e.getAsJsonObject().get("tipo").getAsString().equals("banner")) {
                bannerLink = e.getAsJsonObject().get("enlace").getAsString();
            }
        }
    }

    static Iterable<JsonElement> read(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from where
        // stubs/data lives. The file must hold a JSON array, or getAsJsonArray throws.
        return JsonParser.parseString(Files.readString(Paths.get("stubs/data", name))).getAsJsonArray();
    }

    /** InicioActivity opens on the conference list: page 1 loaded. */
    static RecyclerView openList() {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewConferencias);
        // Page 1 counts as loaded once the adapter has items and the list is visible. waitFor
        // gives up after 15 s and the assertion fails.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() > 0 && rv.isShown(), 15000));
        return rv;
    }

    @Test
    public void listsCardsPagesOnScrollShowsBannerAndOpensDetailThenBack() {
        RecyclerView rv = openList();
        // The list's context is the activity itself, which lets openList return only the
        // RecyclerView.
        InicioActivity a = (InicioActivity) rv.getContext();
        // The fixture is split across two pages, and the first page is expected to hold exactly 4
        // conferences.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertTrue("banner", waitFor(() -> a.findViewById(R.id.imgBannerNovedades).getVisibility() == View.VISIBLE, 5000));
        scrollToEndOfflineThenOnline(rv);
        // Page 2 must bring the total to every fixture entry. With N conferences in
        // conferencias.json, 4 arrive first and N − 4 are appended, in file order as the loop
        // below checks.
        assertTrue("page 2 appended", waitFor(() -> rv.getAdapter().getItemCount() == CONFS.size(), 15000));
        for (int i = 0; i < CONFS.size(); i++) {
            View card = card(rv, i);
            // Cards are compared by index, so the list must keep the fixture order across both
            // pages.
            assertEquals(CONFS.get(i).get("titulo").getAsString(), text(card, R.id.titularConferencia));
            assertEquals(CONFS.get(i).get("fecha").getAsString(), text(card, R.id.lblFechaConferencia));
        }

        // The second conference is opened, so the detail cannot pass by showing the first item.
        JsonObject conf = CONFS.get(1);
        card(rv, 1).performClick();
        View frame = a.findViewById(R.id.content_frame);
        // The detail fragment replaces the list inside content_frame. The title label can be
        // missing until that transaction runs, hence the null check before reading it.
        assertTrue("detail", waitFor(() -> frame.findViewById(R.id.lblTituloConferenciaDetalle) != null
                && text(frame, R.id.lblTituloConferenciaDetalle).equals(conf.get("titulo").getAsString()), 15000));
        assertEquals(conf.get("fecha").getAsString(), text(frame, R.id.lblFechaConferenciaDetalle));
        assertEquals(conf.get("hora").getAsString(), text(frame, R.id.lblHoraConferenciaDetalle));
        assertEquals(conf.get("informacion").getAsString(), text(frame, R.id.lblInformacionConferenciaDetalle));
        assertEquals(conf.get("titulo").getAsString(), a.getSupportActionBar().getTitle().toString());
        // The application keeps the name of the current screen, which the detail is expected to
        // set.
        assertEquals("ConferenciaDetalleFragment", ((Persistencia) a.getApplication()).getScreenName());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // While the detail is shown, the navigation drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        a.onBackPressed();
        // Back pops the detail and puts the conference list fragment back in the frame.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceFragment);
        RecyclerView list = a.findViewById(R.id.recyclerViewConferencias);
        // the list comes back as it was left, both pages, each conference once
        assertTrue("list again", waitFor(() -> list.getAdapter().getItemCount() == CONFS.size() && list.isShown(), 15000));
        // The condition never holds, so this only lets time pass for any late page load. The count
        // check after it would catch a page appended twice.
        waitFor(() -> false, 1500);
        assertEquals(CONFS.size(), list.getAdapter().getItemCount());
    }

    @Test
    public void bannerTapOpensLinkInFixedBrowserElsePlainView() {
        RecyclerView rv = openList();
        InicioActivity a = (InicioActivity) rv.getContext();
        View banner = a.findViewById(R.id.imgBannerNovedades);
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000));
        banner.performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the second click
        // below reads its own intent.
        Intent chrome = shadowOf(a).getNextStartedActivity();
        // The first attempt targets one fixed browser package and carries the banner link as its
        // data.
        assertEquals("com.android.chrome", chrome.getComponent().getPackageName());
        assertEquals(bannerLink, chrome.getDataString());

        // without that browser, a plain ACTION_VIEW
        shadowOf(a.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLink));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "other.browser";
        browser.activityInfo.name = "other.browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(view, browser);
        banner.performClick();
        Intent plain = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals(bannerLink, plain.getDataString());
    }

    @Test
    public void noConferencesShowsEmptyLabel() throws Exception {
        // A temporary data directory holding empty lists for both the conferences and the home
        // screen.
        Path data = Files.createTempDirectory("stubdata");
        Files.writeString(data.resolve("conferencias.json"), "[]");
        Files.writeString(data.resolve("pantalla_inicio.json"), "[]");
        String before = System.getProperty("stub.data");
        // The stub.data property points at that directory for this test only. The old value is
        // saved so it can be put back.
        System.setProperty("stub.data", data.toString());
        try {
            InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
            View label = a.findViewById(R.id.lblCeroConferencias);
            // With no conferences, the empty label is the only thing shown: the list, the progress
            // bar and the banner stay gone.
            assertTrue(waitFor(() -> label.getVisibility() == View.VISIBLE, 15000));
            assertEquals(View.GONE, a.findViewById(R.id.recyclerViewConferencias).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.progressBarConferencias).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.imgBannerNovedades).getVisibility());
        } finally {
            // Restoring in finally keeps later tests on the normal fixtures even after a failed
            // assertion. clearProperty is needed when the property was unset, because
            // System.setProperty rejects a null value.
            if (before == null) {
                System.clearProperty("stub.data");
            } else {
                System.setProperty("stub.data", before);
            }
        }
    }

    @Test
    public void answersArrivingAfterTheScreenHasGoneAreDropped() throws Exception {
        // A fresh start: no picture loaded yet, so Picasso has no instance
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        List<Runnable> held = new ArrayList<>();
        // While the activity is set up, every AsyncTask is held in this list instead of run, so no
        // request can answer yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<InicioActivity> started;
        try {
            started = Robolectric.buildActivity(InicioActivity.class).setup();
        } finally {
            // The executor is restored in finally so that other tests run their tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The activity goes through pause, stop and destroy before any held request runs.
        started.pause().stop().destroy();
        assertFalse("the list and banner requests", held.isEmpty());
        // Running the held tasks now makes their answers arrive after destruction. The test passes
        // if nothing fails during the two-second wait that follows, whose condition never holds.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor(() -> false, 2000);
    }
}
