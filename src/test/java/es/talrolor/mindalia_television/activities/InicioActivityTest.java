/*
 * Tests InicioActivity's navigation. It checks which fragment each drawer item puts in the content
 * frame, and that nothing switches while offline. It also checks how back presses walk from detail
 * screens to lists, then to an exit dialog, without reloading lists. content reads the fragment in
 * the content frame, and open passes a drawer item to selectDrawerItem. rows lets background work
 * settle before counting, so a duplicate late load would show up. tap clicks a card and waits for
 * a news or favourites list to be replaced.
 */
package es.talrolor.mindalia_television.activities;

import static es.talrolor.mindalia_television.TestSupport.card;
import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.ArticleFragment;
import app.fragments.ConferenceFragment;
import app.fragments.ConferenciaDetalleFragment;
import app.fragments.CongressFragment;
import app.fragments.FavoritesFragment;
import app.fragments.FavoritesTest;
import app.fragments.MailFragment;
import app.fragments.NewsFragment;
import app.fragments.VideosFragment;
import app.fragments.VolunteerFragment;
import app.fragments.WorkshopsFragment;

import com.google.android.material.navigation.NavigationView;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.preferences.PreferenciasActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.ensureStarted();
    }

    private static Fragment content(InicioActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void open(InicioActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.selectDrawerItem(nav.getMenu().findItem(item));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // On start the conference screen is already in place and has set the title.
        assertTrue(content(activity) instanceof ConferenceFragment);
        assertEquals(activity.getString(R.string.conferencias_directo), activity.getTitle().toString());

        // Each pair is a menu item id and the fragment class expected after it. Two items lead to
        // WorkshopsFragment, and the conference item last brings back the start screen.
        Object[][] screens = {
            {R.id.nav_noticias, NewsFragment.class}, {R.id.nav_congresos, CongressFragment.class},
            {R.id.nav_editorial, WorkshopsFragment.class}, {R.id.nav_talleres, WorkshopsFragment.class},
            {R.id.nav_favoritos, FavoritesFragment.class}, {R.id.nav_correo, MailFragment.class},
            {R.id.nav_colabora, VolunteerFragment.class}, {R.id.nav_videos, VideosFragment.class},
            {R.id.nav_conferencias, ConferenceFragment.class},
        };
        for (Object[] screen : screens) {
            open(activity, (Integer) screen[0]);
            // An exact class comparison, so a subclass would fail.
            assertEquals(screen[1], content(activity).getClass());
        }
        // The settings item starts an activity instead of replacing the fragment.
        open(activity, R.id.nav_configuracion);
        assertEquals(PreferenciasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsTheMessageAndSwitchesNothing() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class).setup().get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        open(activity, R.id.nav_noticias);

        // The content frame still holds the start screen, so the offline tap switched nothing.
        assertTrue(content(activity) instanceof ConferenceFragment);
        // The Material snackbar view appears through posted work, so the test waits for it.
        assertTrue(waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null, 5000));
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.sin_conexion_internet), message.getText().toString());
    }

    /** The rows the shown list holds once background work has settled, so a late reload would count. */
    private static int rows(InicioActivity activity, int list) {
        // A 1.5 s pause with a condition that is never true.
        waitFor(() -> false, 1500);
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    private static void tap(InicioActivity activity, int list, int position) {
        card(activity.findViewById(list), position).performClick();
        // Waits up to 15 s until neither a NewsFragment nor a FavoritesFragment is shown.
        // Conference cards are handled elsewhere with a plain idle.
        waitFor(() -> !(content(activity) instanceof NewsFragment || content(activity) instanceof FavoritesFragment), 15000);
    }

    @Test
    public void backAndShareShowTheListOnceThenAskBeforeLeaving() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // The start list holds four rows. After leaving for videos and pressing back, it must
        // still hold four, not a doubled list.
        assertEquals(4, rows(activity, R.id.recyclerViewConferencias));
        open(activity, R.id.nav_videos);
        activity.onBackPressed();
        assertEquals(4, rows(activity, R.id.recyclerViewConferencias));

        open(activity, R.id.nav_noticias);
        assertEquals(5, rows(activity, R.id.recyclerViewNoticias));
        tap(activity, R.id.recyclerViewNoticias, 0);
        assertTrue(content(activity) instanceof ArticleFragment);
        activity.onBackPressed();
        assertTrue(content(activity) instanceof NewsFragment);
        assertEquals(5, rows(activity, R.id.recyclerViewNoticias));
        tap(activity, R.id.recyclerViewNoticias, 1);
        // The item is sent straight to the article fragment's handler. The news list then shows
        // again, still with five rows.
        content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.compartirArticulo));
        assertEquals(5, rows(activity, R.id.recyclerViewNoticias));
        ((RecyclerView) activity.findViewById(R.id.recyclerViewNoticias)).scrollBy(0, 100000);
        // Scrolling to the end adds the second page: 5 + 2 = 7. The pause in rows would reveal a
        // second append.
        assertEquals("page 2 appended once", 7, rows(activity, R.id.recyclerViewNoticias));

        // Back from the news list returns to the conference list, not to the article.
        activity.onBackPressed();
        assertEquals(4, rows(activity, R.id.recyclerViewConferencias));
        // Back on the conference list, the root screen, opens the exit dialog instead of leaving.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button only closes the dialog. The activity keeps running, and idle lets
        // the dismissal run first.
        assertFalse(dialog.isShowing() || activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromASavedArticleShowsFavourites() {
        InicioActivity activity = FavoritesTest.openFavorites(new String[] {"1", "Diez minutos de calma al día", "articulo"});
        tap(activity, R.id.recyclerViewFavoritos, 0);
        assertTrue(content(activity) instanceof ArticleFragment);

        // Back from an article opened in favourites returns to favourites, still with one row.
        activity.onBackPressed();
        assertEquals(1, rows(activity, R.id.recyclerViewFavoritos));
        assertTrue(content(activity) instanceof FavoritesFragment);
        tap(activity, R.id.recyclerViewFavoritos, 0);
        // The same favourite row can be opened a second time.
        assertTrue("the saved row still opens", content(activity) instanceof ArticleFragment);
    }

    @Test
    public void backFromAConferenceShowsTheListOnceThenAsksBeforeLeaving() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class).setup().get();
        assertEquals(4, rows(activity, R.id.recyclerViewConferencias));
        card(activity.findViewById(R.id.recyclerViewConferencias), 0).performClick();
        // A conference click needs only pending main-thread work run, so it uses idle rather than
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof ConferenciaDetalleFragment);

        // The first back returns to the conference list with its four rows.
        activity.onBackPressed();
        assertEquals(4, rows(activity, R.id.recyclerViewConferencias));
        // The second back, now on the root list, keeps the four rows and shows the exit dialog.
        activity.onBackPressed();
        assertEquals(4, rows(activity, R.id.recyclerViewConferencias));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
