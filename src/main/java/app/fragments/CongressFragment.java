/*
 * Hosts an embedded browser on the congress site and limits navigation to a fixed set of
 * addresses. onCreateView finds the WebView and the progress bar, then setupWebView installs the
 * clients, sets the WebView options and loads the home page. Every link tap passes through
 * shouldOverrideUrlLoading. There, mailto and wa.me links open in outside apps, allowed addresses
 * load in this view with the progress bar shown, and all others are dropped. Each finished page
 * hides the progress bar again.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.Persistencia;

public class CongressFragment extends Fragment {

    private View rootView;
    /**
     * This instance's WebView, replaced with the newest view on each onCreateView call.
     */
    public WebView webView;
    private ProgressBar progressBar;

    private void initViews(){
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBarCongresos);
        webView = (WebView) rootView.findViewById(R.id.webViewCongresos);
    }

    /**
     * Needs initViews first, since it uses both views. It reloads the home page each time the view
     * is created.
     */
    private void setupWebView(){
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Delegates to the default handling of JavaScript alerts.
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every branch returns true, so the WebView never follows a link by itself and
                // only the explicit loadUrl below navigates.
                if(request.getUrl().toString().startsWith("mailto:")) {
                    try{
                        // Errors such as having no mail app are printed, and the link is still
                        // consumed.
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString())) );
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
                if(request.getUrl().toString().startsWith("https://wa.me/")){
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        getActivity().startActivity(intent);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // Allowed addresses are anything under the congresos, PayPal and emailmeform
                    // sites, plus exact matches of the contact, donation and colabora pages. A URL
                    // passes the last group only when it equals the colabora page, since such a
                    // URL differs from every address in the inequality checks.
                    return true;
                }else if ((request.getUrl().toString().startsWith("https://www.congresos.example/"))
                        || (request.getUrl().toString().startsWith("https://www.paypal.com/"))
                        || (request.getUrl().toString().startsWith("https://www.emailmeform.com/"))
                        || (request.getUrl().toString().equals("https://www.tv.example/contacto/"))
                        || (request.getUrl().toString().equals("https://www.tv.example/hacer-una-donacion-portal/"))
                        || ((request.getUrl().toString().equals("https://www.tv.example/colabora-con-portal/"))
                        && (!request.getUrl().toString().equals("https://www.portal.example/principal/music/music/"))
                        && (!request.getUrl().toString().equals("https://www.portal.example/noticias/"))
                        && (!request.getUrl().toString().equals("https://www.portal.example/quiero-ayudar/"))
                        && (!request.getUrl().toString().equals("https://www.portal.example/"))
                        && (!request.getUrl().toString().equals("https://www.tv.example/"))
                        && (!request.getUrl().toString().equals("https://www.radio.example/")))){
                    // Showing the progress bar here pairs with onPageFinished hiding it.
                    webView.loadUrl(request.getUrl().toString());
                    progressBar.setVisibility(View.VISIBLE);
                    return true;
                }
                else{
                    // Any other address is ignored, including the portal, tv and radio home pages.
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, including the first one started in setupWebView.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        // Compatibility mode lets a secure page load some insecure content, as the platform
        // decides.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        // A wide viewport combined with overview mode lays the page out at its own width and then
        // scales it to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        // Replaces the default user agent with the plain string "Android".
        webView.getSettings().setUserAgentString("Android");
        webView.getSettings().setLoadWithOverviewMode(true);
        // Zoom is turned off entirely, for gestures and on-screen buttons alike.
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setDrawingCacheEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Loaded after all clients and settings are in place, so the first page uses them.
        webView.loadUrl("https://www.congresos.example/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_congresos, container, false);
        if(container != null){
            container.removeAllViews();
            container.clearDisappearingChildren();
        }

        ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Congresos");

        // initViews must run before setupWebView.
        initViews();
        setupWebView();
        ((Persistencia)getActivity().getApplication()).isVozStarted();
        ((Persistencia)getActivity().getApplication()).setScreenName("CongresosFragment");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Congresos");
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
