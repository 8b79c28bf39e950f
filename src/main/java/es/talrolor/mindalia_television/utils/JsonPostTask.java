/*
 * Sends a JSON object to an HTTPS endpoint as a form POST on a background thread and hands the
 * reply back as a string. The constructor parses the URL. doInBackground writes the body, reads
 * the whole response and tries to parse it as JSON. onPostExecute runs on the main thread and
 * passes the outcome to the ResponseListener. Failures are printed, and they show up only in what
 * the listener receives, or in no callback at all.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Clase para hacer una conexión por el metodo POST al servidor
 */
public class JsonPostTask extends AsyncTask<JSONObject, JSONObject, JSONObject> {

    private StringBuilder responseBuilder;
    private JSONObject result;
    public ResponseListener callback = null;
    private URL url;
    
    public JsonPostTask(Context ctx, String urlcd, ResponseListener res) {
        callback = res;

        try {
            url = new URL(urlcd);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {

        // Only the first argument given to execute() is sent; any others are ignored.
        JSONObject j = params[0];
        HttpsURLConnection urlConnection = null;
        Log.d("ConexionPHP", "Inicio llamada servidor...");
        try {

            // The cast needs an https URL. With an http one the cast throws, and the catch below
            // prints the error.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Only reading is bounded, at 15 seconds; no connect timeout is set.
            urlConnection.setReadTimeout(15000);
            urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            urlConnection.connect();
            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            // The body is a single form field, json, whose value is the JSON text produced by
            // toString(), URL-encoded as the form content type requires.
            writer.write("json=" + URLEncoder.encode(j.toString(), "UTF-8"));

            writer.flush();
            Log.i("ConexionPHP", "Codigo de respuesta: " + urlConnection.getResponseCode());

            // For error status codes getInputStream() throws, so responseBuilder is not built and
            // result stays null.
            InputStream content = urlConnection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(content, "UTF-8"));

            String s;
            responseBuilder = new StringBuilder();
            while ((s = in.readLine()) != null) {
                // Lines are joined with no separator, which drops the line breaks of the reply.
                responseBuilder.append(s);
            }
            Log.i("ConexionPHP", "Mensaje de respuesta: " + responseBuilder.toString());

            result = new JSONObject(responseBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject resultado) {
        super.onPostExecute(resultado);
        // Example: a reply of OK is not valid JSON, so result is null, but responseBuilder holds
        // OK and the listener gets OK. If the request failed before the body was read, no callback
        // is made.
        if (resultado != null) {
            Log.d("ConexionPHP", "onPostExecute: " + resultado.toString());
            callback.onResponse(resultado.toString());
        } else if (responseBuilder != null) {
            callback.onResponse(responseBuilder.toString());
        }
    }
}
