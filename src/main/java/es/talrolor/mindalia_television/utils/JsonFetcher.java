/*
 * Downloads a JSON document from a fixed URL with a blocking HTTP GET and parses it into a
 * JSONObject. fetch() asks for gzip and wraps the body in a GZIPInputStream when the response says
 * it is gzip-encoded. It then hands the stream to readStream() to turn it into text and parses
 * that text. Errors are printed rather than thrown.
 */
package es.talrolor.mindalia_television.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

// Clase Fecher para parsear JSON a un objeto JSON
public class JsonFetcher {
    private JSONObject json;
    private String url;
    private static StringBuilder buffer;

    public JsonFetcher(String urlJSON) {
        url = urlJSON;
    }

    private static String readStream(InputStream in) {

        try {
            // Bytes are decoded as ISO-8859-1, one char per byte. Every line gets a trailing
            // newline, which JSON parsing treats as whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
            buffer = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

	public JSONObject fetch() {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Accept-Encoding", "gzip");
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream in = entity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");

                // Only a Content-Encoding of gzip, compared case-insensitively, triggers
                // decompression; a body with any other value is read as it comes.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }

                String result = readStream(in);
                in.close();
                json = new JSONObject(result);
            }

        } catch (Exception e) {
            // On any failure json keeps its earlier value. fetch() then returns null if no call on
            // this instance has parsed a document yet, or else the last object parsed.
            e.printStackTrace();
        }

        return json;
    }
}
