/*
 * Robolectric tests of the favorites screen. They reuse NewsTest's setup, so the stub server runs
 * and its NEWS map is filled. openFavorites writes rows straight into the app's favoritos table
 * and then opens the screen from the drawer, so the screen has to read them from the database. The
 * tests check the empty label, the listing, and what tapping a video or an article favorite does.
 */
package app.fragments;

import static es.talrolor.mindalia_television.TestSupport.card;
import static es.talrolor.mindalia_television.TestSupport.text;
import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.activities.ReproductorActivity;
import es.talrolor.mindalia_television.utils.AppResources;
import es.talrolor.mindalia_television.utils.Persistencia;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @BeforeClass
    public static void server() throws Exception {
        NewsTest.server();
    }

    /**
     * Each row is {id, titulo, tipo}. Further elements are ignored and a shorter row throws. With
     * no rows, only the screen is opened.
     */
    public static InicioActivity openFavorites(String[]... rows) {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        SQLiteDatabase db = AppResources.openDatabase(a);
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("id", row[0]);
            v.put("titulo", row[1]);
            v.put("tipo", row[2]);
            db.insert("favoritos", null, v);
        }
        // The rows are written and the connection closed before the drawer item is chosen, so they
        // already exist when the screen loads.
        db.close();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favoritos, 0);
        // The condition never holds: this is a fixed 200 ms pause for the screen to load.
        waitFor(() -> false, 200);
        return a;
    }

    @Test
    public void withoutFavoritesShowsTheEmptyLabel() {
        InicioActivity a = openFavorites();
        assertTrue(a.findViewById(R.id.sinFavoritos).isShown());
        assertFalse(a.findViewById(R.id.recyclerViewFavoritos).isShown());
    }

    @Test
    public void listsSavedRowsAndOpensThePlayerAndTheFetchedArticle() {
        // Any fixture article works. HashMap order just picks one whose id the stub server can
        // serve.
        JsonObject news = NewsTest.NEWS.values().iterator().next();
        String headline = news.get("titulo").getAsString();
        InicioActivity a = openFavorites(new String[] {"vid42", "Un vídeo", "video"},
                new String[] {news.get("id").getAsString(), headline, "articulo"});
        RecyclerView rv = a.findViewById(R.id.recyclerViewFavoritos);
        assertTrue(rv.isShown());
        // The cards follow insertion order: the video row first, the article row second.
        assertEquals("Un vídeo", text(card(rv, 0), R.id.titularFavorito));
        assertEquals(headline, text(card(rv, 1), R.id.titularFavorito));

        card(rv, 0).performClick();
        assertEquals(ReproductorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Persistencia p = (Persistencia) a.getApplication();
        // A video favorite starts the player activity and leaves its id pending in the
        // application.
        assertTrue(p.isVideoPending());
        assertEquals("vid42", p.getPendingVideoId());

        card(rv, 1).performClick();
        assertTrue(waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ArticleFragment, 15000));
        View screen = a.findViewById(R.id.content_frame);
        assertEquals(headline, text(screen, R.id.lblTituloArticulo));
        // The article body is compared as its HTML rendered to plain text, matching what the
        // screen shows.
        assertEquals(Html.fromHtml(news.get("contenido").getAsString()).toString(), text(screen, R.id.lblContenidoArticulo));
        assertFalse("session flag consumed", p.isArticlePending());
    }
}
