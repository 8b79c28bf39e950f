/*
 * Shows a workshops website inside an embedded WebView and decides which links it may follow.
 * onCreateView inflates the layout, binds the progress bar and WebView, then configures and loads
 * the start page. setupWebView must run after bindViews, because every setting goes through the
 * nullable webView field. The WebViewClient is the only gatekeeper: mail and WhatsApp links go to
 * external apps, a short list of URLs reloads the same WebView, and every other link is dropped.
 * The progress bar and WebView visibility are toggled between link clicks and page-finished
 * callbacks.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import es.talrolor.mindalia_television.R
import es.talrolor.mindalia_television.utils.AnalyticsTracker
import es.talrolor.mindalia_television.utils.Persistencia

class WorkshopsFragment : Fragment() {
    /**
     * Has a public getter and a private setter; it stays null until bindViews runs in
     * onCreateView.
     */
    var webView: WebView? = null
        private set
    private var progressBar: ProgressBar? = null
    private var rootView: View? = null
    private var viewCache: HashMap<Any, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_talleres, container, false)
        // Empties the host container first, so only this fragment's freshly inflated view ends up
        // showing in it.
        container?.removeAllViews()
        container?.clearDisappearingChildren()
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle("Talleres")
        bindViews()
        setupWebView()
        (activity?.application as Persistencia).isVozStarted()
        (activity?.application as Persistencia).setScreenName("TalleresFragment")
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        // Screen tracking is skipped while activity is null, and any exception from the tracker is
        // printed instead of breaking onResume.
        try {
            activity?.let { act ->
                AnalyticsTracker.getLazyInstance().trackScreen(act, "Talleres")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindViews() {
        progressBar = rootView?.findViewById(R.id.progressBarTalleres)
        webView = rootView?.findViewById(R.id.webViewTalleres)
    }

    private fun setupWebView() {
        webView?.webChromeClient = WorkshopChromeClient()
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every finished load, including reloads started by
                // shouldOverrideUrlLoading, and hides the spinner that branch shows.
                webView?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                when {
                    // The full URL is parsed into a Uri, and view.context starts the ACTION_VIEW
                    // intent; a failure, such as no app handling it, is only logged.
                    request.url.toString().startsWith("mailto:") -> {
                        try {
                            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString())))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }
                    // Uses contains rather than startsWith, so the prefix can appear anywhere in
                    // the URL. If the fragment is detached, activity!! throws inside the try, and
                    // the link is silently dropped.
                    request.url.toString().contains("https://wa.me/") -> {
                        try {
                            val webIntent = Intent(Intent.ACTION_VIEW)
                            webIntent.data = Uri.parse(request.url.toString())
                            activity!!.startActivity(webIntent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }
                    else -> {
                        // These are exact string comparisons, so a trailing query or a missing
                        // slash does not match.
                        val isRestricted = request.url.toString() == "https://www.portal.example/" ||
                                request.url.toString() == "https://www.channel.example/" ||
                                request.url.toString() == "https://www.station.example/" ||
                                request.url.toString() == "https://www.portal.example/noticias/" ||
                                request.url.toString() == "https://www.portal.example/quiero-ayudar/" ||
                                request.url.toString() == "https://www.portal.example/principal/music/music/"

                        val triggerUrls = listOf(
                            "https://www.courses.example/",
                            "https://www.paypal.com/",
                            "https://www.emailmeform.com/"
                        )

                        // Only these pages are opened inside the WebView; every other link is swallowed
                        val shouldLoadInNew = triggerUrls.any { request.url.toString().startsWith(it) } ||
                                request.url.toString() == "https://www.channel.example/contacto/" ||
                                request.url.toString() == "https://www.channel.example/hacer-una-donacion/" ||
                                (request.url.toString() == "https://www.channel.example/colabora/" && !isRestricted)

                        // The page is loaded in this same WebView, and the progress bar appears
                        // until onPageFinished hides it again.
                        if (shouldLoadInNew) {
                            webView?.loadUrl(request.url.toString())
                            progressBar?.visibility = View.VISIBLE
                        }
                        // Returning true in every branch means the WebView never follows a link
                        // itself; only explicit loadUrl calls navigate it.
                        return true
                    }
                }
            }
        }

        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView?.settings?.allowContentAccess = true
        webView?.settings?.setAppCacheEnabled(true)
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.useWideViewPort = true
        // This replaces the whole default user agent, so servers receive only this single word.
        webView?.settings?.userAgentString = "Android"
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.setSupportZoom(false)
        webView?.settings?.builtInZoomControls = false
        webView?.settings?.displayZoomControls = false
        webView?.settings?.allowFileAccess = false
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.isDrawingCacheEnabled = true
        webView?.settings?.pluginState = WebSettings.PluginState.ON
        webView?.settings?.javaScriptEnabled = true
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // This is the start page; it also begins with the prefix in triggerUrls, so in-page links
        // back to it are allowed.
        webView?.loadUrl("https://www.courses.example/")
    }

    class WorkshopChromeClient : WebChromeClient() {
        /**
         * It does not intercept anything and passes JavaScript alerts on to the default
         * WebChromeClient handling.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            return super.onJsAlert(view, url, message, result)
        }
    }

    /**
     * Called from onDestroyView; it does nothing while viewCache is null.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }
}
