/*
 * Opens the app's own store listing. It tries the market: URI first, which the Play Store app
 * handles, and if no activity handles it, it opens the same listing's web address.
 */
package es.talrolor.mindalia_television.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class PlayStoreOpener {
    private Activity activity;

    public PlayStoreOpener(Activity activity) {
        this.activity = activity;
    }

    // Abre la ficha de la aplicación en Google play store
    public void openPlayStore() {
        try {
            // The request codes differ, 1 for the store app and 0 for the web fallback, so
            // onActivityResult can tell the two paths apart.
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=es.talrolor.mindalia_television")),
                            1);
        } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=es.talrolor.mindalia_television")),
                            0);
        }
    }
}
