/*
 * Asks voice and radio playback to stop, reading each one's playing flag and listener from the
 * Persistencia application object.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;

public class ServiceStopper {

    // Para los servicios si están lanzados
    public static void stopServices(Context context) {
        boolean vozPlaying = (((Persistencia) context.getApplicationContext()).isVozPlaying());
        boolean radioPlaying = (((Persistencia) context.getApplicationContext()).isRadioPlaying());

        if (vozPlaying){
            // Each stop request sits in its own try, so a failure stopping voice playback does not
            // prevent the radio stop from being requested.
            try {
                ((Persistencia) context.getApplicationContext()).getVozListener().requestStop();

            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if (radioPlaying){
            try {
                ((Persistencia) context.getApplicationContext()).getRadioListener().requestStop();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
