/*
 * Presents a contact form and hands the subject and message to an email app through a chooser,
 * addressed to one fixed address. The options menu offers send and clear. Send first copies the
 * fields into mailMessage through readFormFields, then isFormValid checks that both subject and
 * message were non-empty. A valid send and the clear item both empty the two fields afterwards,
 * while an invalid send shows a toast.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.model.TextPair;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.Persistencia;

public class MailFragment extends Fragment {

    private View rootView;
    private EditText messageField, subjectField, emailField;
    /**
     * The key holds the subject, and the value holds the message with a signature line appended. A
     * blank field leaves the earlier text here but clears its flag, so isFormValid still fails.
     */
    private TextPair mailMessage = new TextPair();
    private boolean subjectFilled, messageFilled;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added by the activity or by other fragments, so only this form's menu
        // shows.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.correo, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_correo, container, false);

        // Reset on each view creation, so an earlier result can't make the new form valid.
        messageFilled = false;
        subjectFilled = false;
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Contacto");
        ((Persistencia)getActivity().getApplication()).setScreenName("CorreoFragment");
        new ProgressDialog(getActivity().getApplicationContext());
        getActivity().getApplicationContext();
        getActivity().getApplication();
        setHasOptionsMenu(true);
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Correo");
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.enviarMensaje) {
            readFormFields();
            if(isFormValid()){
                // Hides the keyboard before the chooser appears.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:contacto@portal.example")); // only email apps should handle this
                // The subject and body travel as the standard subject and text extras.
                intent.putExtra(Intent.EXTRA_SUBJECT, mailMessage.getKey());
                intent.putExtra(Intent.EXTRA_TEXT, mailMessage.getValue());
                try{
                    startActivity(Intent.createChooser(intent, "Envie el correo usando..."));
                }catch(ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No hay clientes de email instalados.", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getActivity(), "Debes rellenar los campos Asunto y Mensaje.", Toast.LENGTH_LONG).show();
                // What was typed stays, so the user can complete it.
                return super.onOptionsItemSelected(item);
            }

        }else if(id != R.id.borrarMensaje){
            return super.onOptionsItemSelected(item);
        }
        // Reached after a valid send and for borrarMensaje, so the fields are emptied in both
        // cases.
        clearFields();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only meaningful after readFormFields, which sets both flags.
     */
    public boolean isFormValid(){
        return subjectFilled && messageFilled;
    }

    public void readFormFields(){
        // Any character counts, so a single space fills the field.
        if(subjectField.getText().length() > 0){
            mailMessage.setKey(subjectField.getText().toString());
            subjectFilled = true;
        }else subjectFilled = false;
        if(messageField.getText().length() > 0){
            // Typing "Hola", for example, stores "Hola" followed by a newline and the signature.
            mailMessage.setValue(messageField.getText().toString() + "\nEnviado desde la app de Canal Ejemplo");
            messageFilled = true;
        }else messageFilled = false;
    }

    public void initViews(){
        subjectField = (EditText) rootView.findViewById(R.id.asunto);
        emailField = (EditText) rootView.findViewById(R.id.correo);
        messageField = (EditText) rootView.findViewById(R.id.mensaje);
        // The address is only displayed and can't be edited, because the send intent uses its own
        // mailto address.
        emailField.setText("contacto@portal.example");
        emailField.setEnabled(false);
        // Focuses the message field and forces the keyboard open when the form appears.
        messageField.requestFocus();
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Only the subject and message are cleared; the disabled address field keeps its value.
     */
    public void clearFields(){
        subjectField.setText("");
        messageField.setText("");
    }
}
