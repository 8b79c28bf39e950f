/*
 * Shows a volunteer sign-up form and sends it as JSON to a remote form endpoint. onCreateView
 * inflates the layout, binds the fields, fills the country spinner and records the screen name
 * with the application, which InicioActivity later reads when handling back. Sending can start
 * from the menu's send item or from the keyboard's done action on the message field; both go
 * through submitForm, which runs validate first. While the request is in flight an indefinite
 * snackbar with a spinner is shown, and a response containing the success text dismisses it and
 * clears the form.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VolunteerFragment extends Fragment {

    private View rootView;
    /**
     * Bound in onCreateView; validate, submitForm and clearForm read them, so none of those may
     * run before the view is created.
     */
    private EditText correoVoluntariado, nombreVoluntariado, telefonoVoluntariado, mensajeVoluntariado;
    private TextInputLayout correoVoluntariadoTIL, nombreVoluntariadoTIL, telefonoVoluntariadoTIL, mensajeVoluntariadoTIL;
    private AppCompatSpinner paisVoluntariado;
    /**
     * Progress snackbar created in submitForm right after the post task starts, and dismissed from
     * the response listener on success.
     */
    private Snackbar snackbar;

    /**
     * Runs every check, with no early exit, so all empty fields get their error text at once. Each
     * failing text field also requests focus, in the order email, name, phone, message, so the
     * last failing one ends up focused. For example, with email and phone empty, both show errors,
     * phone keeps focus and the result is false. The country check sets no error text; it only
     * makes the result false when the selected item equals the placeholder label.
     */
    private boolean validate() {
        boolean validacion_correoVoluntariado = false;
        boolean validacion_paisVoluntariado = false;
        boolean validacion_nombreVoluntariado = false;
        boolean validacion_telefonoVoluntariado = false;
        boolean validacion_mensajeVoluntariado = false;

        // Length zero is the only rejection; whitespace-only input passes, and the address format
        // is not checked.
        if (correoVoluntariado.getText().length() > 0) {
            correoVoluntariadoTIL.setErrorEnabled(false);
            validacion_correoVoluntariado = true;
        } else {
            correoVoluntariadoTIL.setError(getString(R.string.err_correo_voluntariado));
            correoVoluntariado.requestFocus();
            validacion_correoVoluntariado = false;
        }

        if (nombreVoluntariado.getText().length() > 0) {
            nombreVoluntariadoTIL.setErrorEnabled(false);
            validacion_nombreVoluntariado = true;
        } else {
            nombreVoluntariadoTIL.setError(getString(R.string.err_nombre_voluntariado));
            nombreVoluntariadoTIL.requestFocus();
            validacion_nombreVoluntariado = false;
        }

        // Compared case-insensitively against the literal placeholder text, so it must match the
        // first entry of the country array resource or the placeholder would count as a valid
        // country.
        if(paisVoluntariado.getSelectedItem().toString().equalsIgnoreCase("Elije un país")) {
            validacion_paisVoluntariado = false;
        }
        else {
            validacion_paisVoluntariado = true;
        }

        if (telefonoVoluntariado.getText().length() > 0) {
            telefonoVoluntariadoTIL.setErrorEnabled(false);
            validacion_telefonoVoluntariado = true;
        } else {
            telefonoVoluntariadoTIL.setError(getString(R.string.err_telefono_voluntariado));
            telefonoVoluntariado.requestFocus();
            validacion_telefonoVoluntariado = false;
        }

        if (mensajeVoluntariado.getText().length() > 0) {
            mensajeVoluntariadoTIL.setErrorEnabled(false);
            validacion_mensajeVoluntariado = true;
        } else {
            mensajeVoluntariadoTIL.setError(getString(R.string.err_mensaje_voluntariado));
            mensajeVoluntariado.requestFocus();
            validacion_mensajeVoluntariado = false;
        }

        // True only when all five flags hold.
        return (validacion_correoVoluntariado && validacion_nombreVoluntariado && validacion_paisVoluntariado && validacion_telefonoVoluntariado && validacion_mensajeVoluntariado);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any failure in analytics is printed and ignored so it never blocks the screen from
            // resuming.
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Volutariado");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses getActivity() as the context, so it must be called while the fragment is attached.
     */
    public void setupCountrySpinner() {

        // Fill the country spinner from the resource array
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.paises_voluntariado, R.layout.custom_spinner_item);
        // The closed spinner uses the custom item layout, while the open list uses the platform's
        // dropdown row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paisVoluntariado.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items the activity or other fragments put in the menu, so only
        // this form's send and clear items remain.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.voluntariado, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_voluntariado, contenedor, false);

        // Clear the views
        if (contenedor != null) {
            // Removes whatever views are still in the container, including ones still animating
            // out, so the new form is not drawn over a previous screen.
            contenedor.removeAllViews();
            contenedor.clearDisappearingChildren();
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Voluntariado");
        ((Persistencia) getActivity().getApplication()).resetState();
        ((Persistencia) getActivity().getApplication()).setScreenName("VoluntariadoFragment");

        // Add Options menu to activity
        setHasOptionsMenu(true);

        correoVoluntariado = (EditText) rootView.findViewById(R.id.correoVoluntariado);
        paisVoluntariado = (AppCompatSpinner) rootView.findViewById(R.id.paisVoluntariado);
        nombreVoluntariado = (EditText) rootView.findViewById(R.id.nombreVoluntariado);
        telefonoVoluntariado = (EditText) rootView.findViewById(R.id.telefonoVoluntariado);
        mensajeVoluntariado = (EditText) rootView.findViewById(R.id.mensajeVoluntariado);

        correoVoluntariadoTIL = (TextInputLayout) rootView.findViewById(R.id.correoVoluntariadoTIL);
        nombreVoluntariadoTIL = (TextInputLayout) rootView.findViewById(R.id.nombreVoluntariadoTIL);
        telefonoVoluntariadoTIL = (TextInputLayout) rootView.findViewById(R.id.telefonoVoluntariadoTIL);
        mensajeVoluntariadoTIL = (TextInputLayout) rootView.findViewById(R.id.mensajeVoluntariadoTIL);

        // Must come after paisVoluntariado is bound, since it sets that view's adapter.
        setupCountrySpinner();

        mensajeVoluntariado.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits; other editor actions are ignored here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitForm();
                }

                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // for the action still runs.
                return false;
            }
        });

        return rootView;
    }

    /**
     * Flow: validate, build the JSON body, start the post, then show the progress snackbar. When
     * validation fails, only the missing-fields snackbar is shown and nothing is sent.
     */
    private void submitForm() {
        if (validate()) {
            // Keys are the field names the server form expects; values are the raw text, and the
            // country is the spinner's selected label.
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("nombre", nombreVoluntariado.getText().toString());
                jobj.put("pais", paisVoluntariado.getSelectedItem().toString());
                jobj.put("email", correoVoluntariado.getText().toString());
                jobj.put("colaboracion", mensajeVoluntariado.getText().toString());
                jobj.put("tlf", telefonoVoluntariado.getText().toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            JsonPostTask postTask = new JsonPostTask(getActivity(), "https://www.aurora-media.example/app_android/form_colabora.php", new ResponseListener() {
                @Override
                public void onResponse(String response) {
                    // Success is detected by a substring match on the response body. Any other
                    // response leaves the indefinite progress snackbar on screen and the form
                    // untouched.
                    if (response.contains("Enviado correctamente")) {

                        snackbar.dismiss();
                        // Email is not reset by clearForm, so the address stays filled in for a
                        // later submission.
                        clearForm();
                        Snackbar.make(nombreVoluntariado, R.string.enviado_correctamente, Snackbar.LENGTH_LONG).show();
                    }
                }
            });

            // Started before the progress snackbar exists; the listener reads the snackbar field
            // only when the response arrives.
            postTask.execute(jobj);

            try {
                // LENGTH_INDEFINITE keeps the message up until the success path dismisses it; a
                // ProgressBar is added to the snackbar's layout to show activity.
                snackbar = Snackbar.make(mensajeVoluntariado, R.string.enviando, Snackbar.LENGTH_INDEFINITE);
                Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
                ProgressBar progressBar = new ProgressBar(getActivity());
                layout.addView(progressBar);
                snackbar.show();

                Log.d("VoluntariadoFragment", "JSONVoluntariado: " + jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Anchored to the name field so the message appears within this form's view hierarchy.
            Snackbar.make(nombreVoluntariado, R.string.faltan_campos, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.enviarVoluntariado:
                submitForm();
                break;
            case R.id.borrarVoluntariado:
                clearForm();
                break;
        }

        // Both handled items still fall through to the superclass, which decides the return value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the spinner to position 0, the placeholder entry, clears name, phone and message, and
     * hides their error text. The email field and its error state are left as they are.
     */
    private void clearForm() {
        paisVoluntariado.setSelection(0);
        nombreVoluntariado.setText("");
        telefonoVoluntariado.setText("");
        mensajeVoluntariado.setText("");

        nombreVoluntariadoTIL.setErrorEnabled(false);
        telefonoVoluntariadoTIL.setErrorEnabled(false);
        mensajeVoluntariadoTIL.setErrorEnabled(false);

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
