/*
 * Reads and writes the app's settings in the default SharedPreferences under fixed string keys:
 * the conference detail and id, whether the push registration id was sent, that id itself, and
 * flags and text for notifications and a dialog. Each getter maps one key to a value with a
 * default. Each setter writes one key and applies it at once, so callers need no separate commit
 * step.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    private SharedPreferences preferences;
    /**
     * A single Editor, taken once in the constructor, serves every setter. Each setter calls
     * apply() right after its put, so no pending edit is left for a later setter to flush.
     */
    private SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    public String getConferenceDetail() {
        // Returns an empty string when the key has never been written. The other String getters
        // default the same way, and the boolean ones default to false.
        return preferences.getString("conferenciaDetalle","");
    }

    public boolean isGcmIdSent() {
        return preferences.getBoolean("IDGCMEnviado", false);
    }

    public String getConferenceId() {
        return preferences.getString("idConferencia","");
    }

    public boolean isConferenceNotificationEnabled() {
        return preferences.getBoolean("notificacionConferencia",false);
    }

    public String getRegistrationId() {
        return preferences.getString("registroIDGCM","");
    }

    public void setConferenceDetail(String conferenceDetail) {
        editor.putString("conferenciaDetalle", conferenceDetail);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right afterwards already sees the new value.
        editor.apply();
    }

    public void setNotificationPending(boolean active) {
        editor.putBoolean("hayNotificacion", active);
        editor.apply();
    }

    public void setGcmIdSent(boolean gcmId) {
        editor.putBoolean("IDGCMEnviado",gcmId);
        editor.apply();
    }

    public void setConferenceId(String conferenceId) {
        editor.putString("idConferencia",conferenceId);
        editor.apply();
    }

    public void setShowDialog(boolean active) {
        editor.putBoolean("mostrarDialogo", active);
        editor.apply();
    }

    public void setConferenceNotification(boolean active) {
        editor.putBoolean("notificacionConferencia",active);
        editor.apply();
    }

    public void setNotificationText(String text) {
        editor.putString("textoNotificacion",text);
        editor.apply();
    }

    public void setRegistrationId(String registrationId) {
        editor.putString("registroIDGCM",registrationId);
        editor.apply();
    }
}
