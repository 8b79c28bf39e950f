/*
 * Robolectric tests of the two forms opened from the drawer: the mail form and the volunteer form.
 * Both are driven through toolbar menu items, reached with menu, which waits for the item to be
 * inflated. The mail form hands its message to a mailto chooser. The volunteer form is checked
 * field by field for validation, and the stub server's answer is read from the snackbars found by
 * walking the whole window.
 */
package app.fragments;

import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    /**
     * FIELDS, TILS and ERRORS are parallel arrays. Index i names a volunteer field, its
     * TextInputLayout, and the error string shown when that field is left empty.
     */
    static final int[] FIELDS = {R.id.correoVoluntariado, R.id.nombreVoluntariado, R.id.telefonoVoluntariado, R.id.mensajeVoluntariado};
    static final int[] TILS = {R.id.correoVoluntariadoTIL, R.id.nombreVoluntariadoTIL, R.id.telefonoVoluntariadoTIL, R.id.mensajeVoluntariadoTIL};
    static final int[] ERRORS = {R.string.err_correo_voluntariado, R.string.err_nombre_voluntariado, R.string.err_telefono_voluntariado, R.string.err_mensaje_voluntariado};

    @BeforeClass
    public static void server() {
        StubServer.ensureStarted();
    }

    static InicioActivity open(int item) {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return a;
    }

    static void menu(InicioActivity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Menu items appear only once the fragment has added its menu, so this waits up to 5 s
        // before performing the action.
        assertTrue(waitFor(() -> toolbar.getMenu().findItem(id) != null, 5000));
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    static String text(InicioActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(InicioActivity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** The texts of the snackbars on screen. */
    static List<String> snackbars(InicioActivity a) {
        return collect(a.getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * A depth-first walk from the decor view. Every view with the Material snackbar_text id adds
     * its text, so several snackbars on screen give several entries in view-tree order.
     */
    static List<String> collect(View v, List<String> out) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void mailSendHidesKeyboardOpensMailtoChooserAndClears() {
        InicioActivity a = open(R.id.nav_correo);
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opening the mail screen is expected to bring up the soft keyboard.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        set(a, R.id.asunto, "Horarios");
        set(a, R.id.mensaje, "¿A qué hora empieza?");
        menu(a, R.id.enviarMensaje);

        // The mail goes out through a chooser that wraps an ACTION_SENDTO intent, with the subject
        // and body as extras. The body gets a fixed signature appended after a line break.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contacto@portal.example", mail.getDataString());
        assertEquals("Horarios", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("¿A qué hora empieza?\nEnviado desde la app de Canal Ejemplo", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Comparing the concatenation of both fields with the empty string checks that each one
        // was cleared.
        assertEquals("", text(a, R.id.asunto) + text(a, R.id.mensaje));
    }

    @Test
    public void mailWithAnEmptyFieldOnlyToastsAndClearEmptiesBoth() {
        InicioActivity a = open(R.id.nav_correo);
        // Two cases, each with exactly one of subject and message empty. Either case alone blocks
        // the send.
        for (String[] half : new String[][] {{"Horarios", ""}, {"", "Hola"}}) {
            set(a, R.id.asunto, half[0]);
            set(a, R.id.mensaje, half[1]);
            menu(a, R.id.enviarMensaje);
            assertEquals("Debes rellenar los campos Asunto y Mensaje.", ShadowToast.getTextOfLatestToast());
            // Null means no activity was started.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals("what was typed stays", half[0] + half[1], text(a, R.id.asunto) + text(a, R.id.mensaje));
        }
        set(a, R.id.asunto, "Horarios");
        set(a, R.id.mensaje, "Hola");
        // The clear item empties both fields without starting anything.
        menu(a, R.id.borrarMensaje);
        assertEquals("", text(a, R.id.asunto) + text(a, R.id.mensaje));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    static void fillVolunteer(InicioActivity a) {
        // The values line up with FIELDS by index.
        String[] values = {"ana@example.org", "Ana", "+34 600000000", "Traducir & revisar textos al 100%"};
        for (int i = 0; i < FIELDS.length; i++) {
            set(a, FIELDS[i], values[i]);
        }
        ((Spinner) a.findViewById(R.id.paisVoluntariado)).setSelection(1);
    }

    @Test
    public void volunteerValidFormReachesTheServerAndClears() {
        InicioActivity a = open(R.id.nav_colabora);
        fillVolunteer(a);
        // Done on the message keyboard sends, like the menu item
        ((EditText) a.findViewById(R.id.mensajeVoluntariado)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The name field emptying is the sign that the server has answered, since the form is
        // cleared on that answer.
        assertTrue("cleared on the server's answer", waitFor(() -> text(a, R.id.nombreVoluntariado).isEmpty(), 15000));
        assertEquals("", text(a, R.id.telefonoVoluntariado) + text(a, R.id.mensajeVoluntariado));
        // Position 0 is the country placeholder, so the spinner is reset as well.
        assertEquals(0, ((Spinner) a.findViewById(R.id.paisVoluntariado)).getSelectedItemPosition());
        // the sending notice has gone, replaced by the confirmation
        List<String> done = List.of(a.getString(R.string.enviado_correctamente));
        // Exact equality means the sending snackbar must be gone, leaving only the confirmation.
        assertTrue(waitFor(() -> snackbars(a).equals(done), 5000));
    }

    @Test
    public void volunteerEachMissingFieldBlocksWithItsError() {
        InicioActivity a = open(R.id.nav_colabora);
        // the country placeholder blocks, without a field error
        fillVolunteer(a);
        ((Spinner) a.findViewById(R.id.paisVoluntariado)).setSelection(0);
        // A missing country shows the faltan_campos snackbar but sets no layout error.
        menu(a, R.id.enviarVoluntariado);
        assertTrue(waitFor(() -> snackbars(a).contains(a.getString(R.string.faltan_campos)), 3000));
        for (int til : TILS) {
            assertNull(((TextInputLayout) a.findViewById(til)).getError());
        }

        // Each field is emptied in turn while the rest stay filled. For missing = 2, the phone,
        // only telefonoVoluntariadoTIL shows err_telefono_voluntariado, and the other three report
        // null.
        for (int missing = 0; missing < FIELDS.length; missing++) {
            fillVolunteer(a);
            set(a, FIELDS[missing], "");
            menu(a, R.id.enviarVoluntariado);
            for (int i = 0; i < TILS.length; i++) {
                CharSequence error = ((TextInputLayout) a.findViewById(TILS[i])).getError();
                // getError returns a CharSequence, so it is turned into a String, with null kept
                // as null, before comparing.
                assertEquals(i == missing ? a.getString(ERRORS[i]) : null, error == null ? null : error.toString());
            }
        }
        // nothing was sent
        assertFalse(waitFor(() -> snackbars(a).contains(a.getString(R.string.enviando)), 1500));
    }
}
