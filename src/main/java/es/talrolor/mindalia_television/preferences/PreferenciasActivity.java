package es.talrolor.mindalia_television.preferences;

import android.preference.PreferenceActivity;

import es.talrolor.mindalia_television.R;

import java.util.List;

/**
 * Settings screen built from the headers XML. Only the two fragment classes accepted by
 * isValidFragment can be opened from these headers.
 */
public class PreferenciasActivity extends PreferenceActivity {

    /**
     * Puebla la cabecera con su XML.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.headers_preferencias, target);
    }

    /*
     * Se recibe por parámetro un tipo String con el nombre de la clase del
     * fragmento. Declarado con la anotación @Override para informar que debe
     * sobrescribir al método de la clase padre.
     */
    @Override
    protected boolean isValidFragment(String nombreFragmento) {
        Class claseFragmento;

        // Any name other than these two fragment classes returns false, so the system refuses to
        // create that fragment.
        if (nombreFragmento.equals(PreferenciasFragment.class.getName()))
            claseFragmento = PreferenciasFragment.class;
        else if (nombreFragmento.equals(PrivacidadCondicionesFragment.class.getName()))
            claseFragmento = PrivacidadCondicionesFragment.class;
        else {
            /*
             * Considero que el nombre de la clase del fragmento no es válido y
             * por tanto hago que finalice prematuramente.
             */
            return false;
        }

        // Comprueba con que clase de la aplicación coincide el nombre...
        return claseFragmento.getName().equals(nombreFragmento);
    }
}
