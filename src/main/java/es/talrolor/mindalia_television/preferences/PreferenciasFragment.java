package es.talrolor.mindalia_television.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.AppPreferences;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings fragment that registers or unregisters the device's push ID on the server when the
 * notifications checkbox changes.
 */
public class PreferenciasFragment extends PreferenceFragment {

    private static String logTag = "PreferenciasFragment";
    private CheckBoxPreference notificationsPreference;
    private AppPreferences preferences;
    private NetworkChecker networkChecker;

    /**
     * Quita el registro del dispositivo en el servidor.
     */
    private void unregisterDevice() {
        // With no stored registration ID there is nothing to remove, so only a debug line is
        // logged and no request is sent.
        if (!preferences.getRegistrationId().isEmpty()) {
            JSONObject jsonDataToSend = new JSONObject();

            try {
                jsonDataToSend.put("gcmregid", preferences.getRegistrationId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The reply is matched against fixed server strings. Either match clears the sent flag,
            // so enabling notifications again registers the device; any other reply is ignored.
            JsonPostTask postTask = new JsonPostTask(
                    getActivity().getApplicationContext(),
                    "https://tvapp.example/noticias/app_android/gcm/eliminar_dispositivo.php",
                    new ResponseListener() {
                        @Override
                        public void onResponse(String result) {
                            if (result.equals("Dispositivo eliminado.")) {
                                // El servidor informa de que el ID ha sido correctamente eliminado del servidor.
                                preferences.setGcmIdSent(false);
                            } else if (result.equals("Ese dispositivo no estaba registrado.")) {
                                // El servidor informa de que ese ID no está registrado.
                                preferences.setGcmIdSent(false);
                            }
                        }
                    });

            postTask.execute(jsonDataToSend);
        } else {
            Log.d(logTag, "RegistroID vacio");
        }
    }

    /**
     * Inicializa dependencias.
     */
    private void initDependencies() {
        // Both dependencies need the hosting activity, so this runs from onCreate, once the
        // fragment is attached.
        networkChecker = new NetworkChecker(getActivity(), getActivity().getApplication());
        preferences = new AppPreferences(getActivity().getApplicationContext());
    }

    /**
     * Regsitra el dispositivo en el servidor.
     */
    private void registerDevice(String token) {
        JSONObject jsonDataToSend = new JSONObject();

        // An empty token sends nothing and leaves the sent flag as it was.
        if (!token.isEmpty()) {
            // Rellena el objeto con el ID.
            try {
                // The body carries the stored registration ID under "gcmregid". registerIfNeeded
                // passes that same stored value as the token.
                jsonDataToSend.put("gcmregid", preferences.getRegistrationId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsonPostTask t = new JsonPostTask(
                    getActivity().getApplicationContext(),
                    "https://tvapp.example/noticias/app_android/gcm/registrar_dispositivo.php",
                    new ResponseListener() {
                        @Override
                        public void onResponse(String result) {
                            // Both "registered" and "already registered" count as success. Any
                            // other reply clears the flag, so the next enable tries again.
                            if (result.equals("Dispositivo registrado.")) {
                                // El servidor ha registrado correctamente el RegistroID de GCM.
                                // Cuando se marca esta preferencia se añade el dispositivo y se guarda
                                // esta información.
                                Log.d(logTag, "RegistroID GCM almacenado en el servidor.");

                                preferences.setGcmIdSent(true);
                            } else if (result.equals("Ese dispositivo ya está registrado.")) {
                                preferences.setGcmIdSent(true);
                            } else {
                                preferences.setGcmIdSent(false);
                            }
                        }
                    });

            Log.d(logTag, "JSONEnviarIDServidor: " + jsonDataToSend.toString());

            // Envía al servidor el RegistroID de GCM del dispositivo.
            t.execute(jsonDataToSend);
        }
    }

    /**
     * Registra el dispositivo si aún no se ha enviado su ID al servidor.
     */
    private void registerIfNeeded() {
        Log.d(logTag, "Token Firebase: " + preferences.getRegistrationId());

        // Skips the request once the server has confirmed the ID, so enabling notifications again
        // does not resend it.
        if (!preferences.isGcmIdSent())
            registerDevice(preferences.getRegistrationId());
    }

    public void setupNotificationPreference() {
        // The key must match the checkbox key in the preferences XML, or this lookup returns null
        // and the next call throws.
        notificationsPreference = (CheckBoxPreference) getPreferenceManager().findPreference("recibirNotificaciones");
        notificationsPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Offline changes only update the local checkbox. Nothing is sent and
                        // nothing is queued for later.
                        if (newValue.toString().equals("true")) {
                            // Register
                            if (networkChecker.isNetworkAvailable()) {
                                registerIfNeeded();
                            }
                        } else {
                            // Unregister
                            if (networkChecker.isNetworkAvailable()) {
                                unregisterDevice();
                            }
                        }

                        // Returning true always lets the checkbox store the new value, whether or
                        // not a request was sent.
                        return true;
                    }
                }
        );
    }

    /**
     * Crea el fragmento con el XML.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before setupNotificationPreference looks up the checkbox.
        addPreferencesFromResource(R.xml.preferencias_fragment);

        initDependencies();
        setupNotificationPreference();
    }

    /**
     * Se ejecuta cuando el usuario vuelve a acceder a esta pantalla.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Analytics failures are swallowed so they never block the settings screen.
        try {
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Pantalla de Ajustes");
        } catch (Exception e) {
            // Algo ha fallado pero no se detiene la apalicación. Se registra igualmente.
            e.printStackTrace();
        }
    }
}
