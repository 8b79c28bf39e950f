/*
 * Checks how the congress and workshop web screens route link clicks by calling their
 * WebViewClient directly. request builds a fixed top-level GET request for any URL. checkScreen
 * opens one drawer item and reads the client and start page from the WebView's shadow. It then
 * feeds the client an unrelated link, a mail link, a WhatsApp link and an allowed link. Each
 * outcome is judged by the WebView's last loaded URL and the next started activity. The single
 * test runs both screens on one activity.
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.navigation.NavigationView;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Only getUrl varies. The other methods give fixed answers: a user-tapped, main-frame GET with
     * no headers and no redirect.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Opens the drawer item (no Custom Tabs service here: the in-app screen), checks its link filter. */
    static void checkScreen(InicioActivity a, int item, int webViewId, String startPage, String allowed) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        WebView web = a.findViewById(webViewId);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(startPage, shadowOf(web).getLastLoadedUrl());
        // Drains any intents started while opening the screen, so the later null checks only see
        // what the link handling starts.
        while (shadowOf(a).getNextStartedActivity() != null) { }

        // any other link is swallowed
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/page")));
        assertEquals(startPage, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());

        // mailto and WhatsApp leave the app as ACTION_VIEW
        for (String link : new String[] {"mailto:info@congresos.example", "https://wa.me/34600000000"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(link)));
            Intent out = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
            // The start page is still the last loaded URL, so handing the link off did not
            // navigate the WebView.
            assertEquals(startPage, shadowOf(web).getLastLoadedUrl());
        }

        // a link on the allowed list loads inside
        assertTrue(client.shouldOverrideUrlLoading(web, request(allowed)));
        // The client still returns true, but it loads the allowed link itself, so that link
        // becomes the last loaded URL.
        assertEquals(allowed, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void congressAndWorkshopsKeepAllowedLinksHandOffMailAndWhatsAppSwallowTheRest() {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // Each screen gets its own allowed link, so the filter is checked per screen.
        checkScreen(a, R.id.nav_congresos, R.id.webViewCongresos, "https://www.congresos.example/",
                "https://www.paypal.com/donate");
        checkScreen(a, R.id.nav_talleres, R.id.webViewTalleres, "https://www.courses.example/",
                "https://www.channel.example/contacto/");
    }
}
