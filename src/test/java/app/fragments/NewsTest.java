/*
 * Robolectric tests of the news section against the stub server. The class setup reads
 * noticias.json into NEWS, keyed by headline, and FavoritesTest reuses that map. openNews opens
 * the list from the drawer and openFirstArticle opens its first card. The tests check the two
 * pages of headlines and dates, the article screen, the favorite toggle kept in the favoritos
 * table, and the share intent.
 */
package app.fragments;

import static es.talrolor.mindalia_television.TestSupport.card;
import static es.talrolor.mindalia_television.TestSupport.scrollToEndOfflineThenOnline;
import static es.talrolor.mindalia_television.TestSupport.text;
import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.utils.AppResources;
import es.talrolor.mindalia_television.utils.Persistencia;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /** stubs/data/noticias.json by headline. */
    static final Map<String, JsonObject> NEWS = new HashMap<>();

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
        // The file is read as UTF-8 so accented headlines match the text on screen. Two items with
        // the same titulo would collapse into one key.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/noticias.json")), StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            NEWS.put(e.getAsJsonObject().get("titulo").getAsString(), e.getAsJsonObject());
        }
    }

    /** The news list from the drawer, page 1 loaded; the activity is rv.getContext(). */
    static RecyclerView openNews() {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_noticias, 0);
        RecyclerView rv = a.findViewById(R.id.recyclerViewNoticias);
        // Page 1 counts as loaded once the adapter has items and the list is visible. The list's
        // context is the activity.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() > 0 && rv.isShown(), 15000));
        return rv;
    }

    /** Taps the first card and returns the headline shown on it. */
    static String openFirstArticle(RecyclerView rv) {
        View card = card(rv, 0);
        String headline = text(card, R.id.titularNoticia);
        card.performClick();
        // The condition never holds: this is a fixed 300 ms pause for the article to replace the
        // list.
        waitFor(() -> false, 300);
        return headline;
    }

    @Test
    public void listsRealHeadlinesAndDatesPagesOnScrollAndOpensArticle() {
        RecyclerView rv = openNews();
        // Page 1 holds 5 items and page 2 adds 2, so the fixture must hold 7 distinct headlines.
        assertEquals(5, rv.getAdapter().getItemCount());
        scrollToEndOfflineThenOnline(rv);
        assertTrue("page 2 on scroll", waitFor(() -> rv.getAdapter().getItemCount() == 7, 15000));

        // Cards are keyed by headline, so the check does not depend on the order they appear in.
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < 7; i++) {
            View card = card(rv, i);
            shown.put(text(card, R.id.titularNoticia), text(card, R.id.fechaNoticia));
        }
        // Set equality: every fixture headline is shown, and nothing else.
        assertEquals(NEWS.keySet(), shown.keySet());
        for (Map.Entry<String, String> e : shown.entrySet()) {
            // The first ten characters of fecha_pub are yyyy-MM-dd. The card shows day/month/year
            // without leading zeros, so day 05 and month 03 give 5/3 followed by the year.
            String[] ymd = NEWS.get(e.getKey()).get("fecha_pub").getAsString().substring(0, 10).split("-");
            assertEquals(Integer.parseInt(ymd[2]) + "/" + Integer.parseInt(ymd[1]) + "/" + ymd[0], e.getValue());
        }

        InicioActivity a = (InicioActivity) rv.getContext();
        String headline = openFirstArticle(rv);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ArticleFragment);
        assertEquals(headline, text(a.findViewById(R.id.content_frame), R.id.lblTituloArticulo));
        // The application records the article screen's name.
        assertEquals("ArticuloFragment", ((Persistencia) a.getApplication()).getScreenName());
    }

    @Test
    public void articleStarTogglesItsFavoriteRowAndShareSendsUrlAndHeadline() {
        RecyclerView rv = openNews();
        InicioActivity a = (InicioActivity) rv.getContext();
        JsonObject article = NEWS.get(openFirstArticle(rv));
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertTrue(waitFor(() -> toolbar.getMenu().findItem(R.id.favoritoArticulo) != null, 5000));
        // The star's title shows its state: an article not yet saved offers the save label.
        assertEquals("Guardar en favoritos", toolbar.getMenu().findItem(R.id.favoritoArticulo).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.favoritoArticulo, 0);
        // The tap writes a row whose titulo is the article's headline, under the article id with
        // tipo articulo.
        assertEquals(article.get("titulo").getAsString(), favoriteName(a, article.get("id").getAsString()));
        assertEquals("Borrar de favoritos", toolbar.getMenu().findItem(R.id.favoritoArticulo).getTitle().toString());
        // a rebuilt menu reads the state from the database
        a.invalidateOptionsMenu();
        waitFor(() -> false, 200);
        assertEquals("Borrar de favoritos", toolbar.getMenu().findItem(R.id.favoritoArticulo).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.favoritoArticulo, 0);
        // The second tap deletes that row.
        assertEquals(null, favoriteName(a, article.get("id").getAsString()));
        assertEquals("Guardar en favoritos", toolbar.getMenu().findItem(R.id.favoritoArticulo).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.compartirArticulo, 0);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share intent is plain text, carrying the article link as its text and the headline
        // as its subject.
        assertEquals(article.get("enlace").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(article.get("titulo").getAsString(), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The titulo of the "articulo" favorito with this id, or null. */
    static String favoriteName(InicioActivity a, String id) {
        // This opens its own connection and closes both the cursor and the database before
        // returning. Only the first matching row is read, and with none it returns null.
        SQLiteDatabase db = AppResources.openDatabase(a);
        Cursor c = db.query("favoritos", new String[] {"titulo"}, "id = ? AND tipo = 'articulo'", new String[] {id}, null, null, null);
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return name;
    }
}
