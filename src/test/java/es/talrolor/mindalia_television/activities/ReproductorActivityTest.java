/*
 * Robolectric tests of ReproductorActivity, the video player. The first test launches it with
 * intent extras and checks the YouTube embed URL and the three labels. The second launches it with
 * no extras, so the video id comes from the Persistencia application object. It then toggles the
 * favourite star, checks the saved row on InicioActivity's favourites screen, and removes it again
 * from a second player. The Persistencia flags and the favourites store are shared by every
 * activity built within one test, so the order of launches in that test matters.
 */
package es.talrolor.mindalia_television.activities;

import static es.talrolor.mindalia_television.TestSupport.card;
import static es.talrolor.mindalia_television.TestSupport.text;
import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.Persistencia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReproductorActivityTest {

    /**
     * Robolectric's WebView shadow records the last loadUrl call without fetching anything, so the
     * tests compare that string.
     */
    static String url(ReproductorActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webViewReproductor)).getLastLoadedUrl();
    }

    /**
     * The activity inflates its options into a standalone MenuBuilder, so the star item can be
     * read and passed to onOptionsItemSelected without any toolbar; its title tells whether the
     * video is saved.
     */
    static MenuItem star(ReproductorActivity a) {
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.favoritoVideo);
    }

    @Test
    public void showsTheVideoOfTheExtras() {
        // The fecha extra is an ISO UTC timestamp; the activity is expected to show it as
        // day-month-year with the time dropped, so "2021-04-05T18:00:00.000Z" becomes
        // "05-04-2021".
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReproductorActivity.class)
                .putExtra("titulo", "Yoga nidra").putExtra("id", "vNidra04")
                .putExtra("descripcion", "Relajación profunda guiada.").putExtra("fecha", "2021-04-05T18:00:00.000Z");
        ReproductorActivity a = Robolectric.buildActivity(ReproductorActivity.class, i).setup().get();
        assertEquals("https://www.youtube.com/embed/vNidra04", url(a));
        assertEquals("Yoga nidra", text(a.getWindow().getDecorView(), R.id.lblTituloReproductor));
        assertEquals("05-04-2021", text(a.getWindow().getDecorView(), R.id.lblFechaReproductor));
        assertEquals("Relajación profunda guiada.", text(a.getWindow().getDecorView(), R.id.lblDescripcionReproductor));
    }

    /** A pending video (favourites, push): its id from Persistencia, the flag cleared; the star saves and removes its row. */
    @Test
    public void pendingVideoAndItsFavouriteToggle() {
        // The application object is cast to Persistencia, so the flags set here are the same ones
        // the activity reads on launch.
        Persistencia p = (Persistencia) RuntimeEnvironment.getApplication();
        p.setVideoPending(true);
        p.setPendingVideoId("vMedita01");
        // No intent is given, so the only source of the id is Persistencia; the next check expects
        // the pending flag to be cleared once the id is consumed.
        ReproductorActivity a = Robolectric.buildActivity(ReproductorActivity.class).setup().get();
        assertEquals("https://www.youtube.com/embed/vMedita01", url(a));
        assertFalse(p.isVideoPending());

        MenuItem star = star(a);
        // A favorito_guardar title means the video is not saved yet; after one tap it must read
        // favorito_borrar.
        assertEquals(a.getString(R.string.favorito_guardar), star.getTitle().toString());
        a.onOptionsItemSelected(star);
        assertEquals(a.getString(R.string.favorito_borrar), star.getTitle().toString());

        // Selecting the drawer item through its menu acts like a tap on it and brings up the
        // favourites list on the new InicioActivity.
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        ((NavigationView) inicio.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favoritos, 0);
        RecyclerView rv = inicio.findViewById(R.id.recyclerViewFavoritos);
        View card = card(rv, 0);
        assertEquals(1, rv.getAdapter().getItemCount());
        // No titulo extra was given, so the row is expected to show the id vMedita01 as its title,
        // with the blue YouTube icon resource.
        assertEquals("vMedita01", text(card, R.id.titularFavorito));
        assertEquals(R.mipmap.ic_youtube_azul, shadowOf(((ImageView) card.findViewById(R.id.imgFavorito)).getDrawable()).getCreatedFromResId());

        // Reopened from favourites: the star shows it saved, and a tap removes the row
        p.setVideoPending(true);
        // Only the flag is set again, not the id, so the player must reuse the stored vMedita01
        // and see it already saved.
        ReproductorActivity again = Robolectric.buildActivity(ReproductorActivity.class).setup().get();
        star = star(again);
        assertEquals(a.getString(R.string.favorito_borrar), star.getTitle().toString());
        again.onOptionsItemSelected(star);
        assertEquals(a.getString(R.string.favorito_guardar), star.getTitle().toString());
        // After the removal, a launch that passes the same id as an extra must also show the
        // unsaved title, so the removal holds however the player is opened.
        Intent i = new Intent(a, ReproductorActivity.class).putExtra("id", "vMedita01");
        assertEquals(a.getString(R.string.favorito_guardar), star(Robolectric.buildActivity(ReproductorActivity.class, i).setup().get()).getTitle().toString());
    }
}
