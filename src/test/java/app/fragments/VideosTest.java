/*
 * Drives the video screen of InicioActivity under Robolectric against StubServer, which is started
 * once for the class. The first test opens the drawer item and waits for the first five rows. It
 * then pages to the end, opens the player from a card and runs two searches through the menu
 * dialog. Every step works on the same activity and list, so the order matters: the search checks
 * expect the seven rows loaded earlier. The second test binds a VideosAdapter to a bare
 * RecyclerView to check one row that has no thumbnail.
 */
package app.fragments;

import static es.talrolor.mindalia_television.TestSupport.card;
import static es.talrolor.mindalia_television.TestSupport.scrollToEndOfflineThenOnline;
import static es.talrolor.mindalia_television.TestSupport.text;
import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import app.adapters.VideosAdapter;
import app.model.Publication;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.activities.ReproductorActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The video list against the stand-in of the YouTube search (stubs/data/videos.json, 5 per page). */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    @BeforeClass
    public static void server() throws Exception {
        // Runs before any test, so the list screen has a server to load from when the activity is
        // built.
        StubServer.ensureStarted();
    }

    static String title(RecyclerView rv, int i) {
        return text(card(rv, i), R.id.lblTituloVideo);
    }

    /**
     * Takes the most recent dialog as the search dialog, so nothing else may open a dialog between
     * the menu click and this lookup. The positive button submits the term.
     */
    static void search(InicioActivity a, String term) {
        shadowOf(a).clickMenuItem(R.id.buscarVideos);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtBuscarVideos)).setText(term);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsPagesSearchesAndOpensThePlayer() {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_videos, 0);
        RecyclerView rv = a.findViewById(R.id.recyclerViewVideos);
        // Waits up to 15 s for two things: the list is on screen, and the first page of five rows
        // has arrived.
        assertTrue(waitFor(() -> rv.isShown() && rv.getAdapter().getItemCount() == 5, 15000));
        // Newest first, entities decoded, dates as dd-MM-yyyy
        assertEquals("Música y sanación interior", title(rv, 0));
        assertEquals("19-04-2021", text(card(rv, 0), R.id.lblFechaVideo));
        assertEquals("Yoga nidra: el \"sueño consciente\"", title(rv, 2));
        assertEquals("Alimentación & bienestar emocional", title(rv, 3));

        // Scrolling to the end loads the last page (it has no nextPageToken); its playlist is skipped
        rv.scrollToPosition(0);
        // A condition that is never true turns waitFor into a 100 ms pause that keeps the looper
        // running, so the scroll to the top settles first.
        waitFor(() -> false, 100);
        scrollToEndOfflineThenOnline(rv);
        // The first page's five rows plus two from the last page give seven.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 7, 15000));
        assertEquals("Bienvenida al canal: ¿qué es la meditación?", title(rv, 6));

        card(rv, 2).performClick();
        // getNextStartedActivity takes the intent off the queue, so the later read after the
        // search sees only that search's click.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ReproductorActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("vNidra04", i.getStringExtra("id"));
        assertEquals("Yoga nidra: el \"sueño consciente\"", i.getStringExtra("titulo"));
        assertEquals("Relajación profunda guiada.", i.getStringExtra("descripcion"));
        // The card shows 05-04-2021 style dates, but the extra carries the raw timestamp.
        assertEquals("2021-04-05T18:00:00.000Z", i.getStringExtra("fecha"));

        // An empty term does nothing
        search(a, "");
        // A fixed pause rather than a condition, because success here means nothing changes.
        waitFor(() -> false, 500);
        assertEquals(7, rv.getAdapter().getItemCount());

        // A search lists only the matches; the space goes as '+'
        search(a, "yoga nidra");
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 1, 15000));
        assertEquals("Yoga nidra: el \"sueño consciente\"", title(rv, 0));
        card(rv, 0).performClick();
        // Reads the intent from this click, since the one from the earlier click was already
        // taken.
        assertNull("search replies carry no description", shadowOf(a).getNextStartedActivity().getStringExtra("descripcion"));
    }

    @Test
    public void aVideoWithoutThumbnailShowsThePlaceholder() {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // The date goes in through setAuthor and the card shows it as 19-04-2021, so the adapter
        // reads the date from that field.
        Publication video = new Publication();
        video.setId("Sin miniatura");
        video.setAuthor("2021-04-19T19:00:00.000Z");
        // Assertions below check only that the image view gets a drawable, whatever else the row
        // lacks.
        video.setSummary("");
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        rv.setAdapter(new VideosAdapter(a, new ArrayList<>(List.of(video))));
        // The list has to sit in the activity's layout, so card can find a bound holder.
        a.setContentView(rv);
        assertEquals("19-04-2021", text(card(rv, 0), R.id.lblFechaVideo));
        assertNotNull(((ImageView) card(rv, 0).findViewById(R.id.imgVideo)).getDrawable());
    }
}
