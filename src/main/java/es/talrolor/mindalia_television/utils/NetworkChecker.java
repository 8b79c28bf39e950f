package es.talrolor.mindalia_television.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Comprueba la conexión a Internet con la red activa del ConnectivityManager.
 */
public class NetworkChecker {
    private final Application application;

    public NetworkChecker(Context context, Application application) {
        // The application context outlives the screen that asks.
        this.application = application;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    // Hay red activa y está conectada
    public boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    // Hay red activa y está disponible
    public boolean isNetworkAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isAvailable();
    }
}
