package es.talrolor.mindalia_television.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import es.talrolor.mindalia_television.R;

/**
 * Muestra el texto de privacidad y condiciones de uso desde su XML.
 */
public class PrivacidadCondicionesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.privacidad_condiciones);
    }
}
