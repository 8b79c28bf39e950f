/*
 * Shows a paged news list fetched as JSON and loads later pages as the user scrolls toward the
 * end. onCreateView builds the views and listeners, then asks for the first page only when the
 * list is empty and the voz flag is unset. After that, the scroll listener asks for page
 * currentPage, which starts at 2, and loadNextPage moves the counter on after each response it
 * parses. Both loaders append to the one newsList the adapter shows, and the loading flag allows a
 * single next-page request at a time. Tapping a row passes that Article to ArticleFragment as a
 * serialized argument.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.NoticiasAdapter;
import app.model.Article;
import app.model.SearchHistory;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.ItemClickSupport;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.ResponseListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NoticiasAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Created with the fragment instance, not the view, so rows survive view recreation;
     * onCreateView's isEmpty check depends on that.
     */
    private ArrayList<Article> newsList = new ArrayList<>();
    /**
     * Joined to the host for every request; only next-page requests add the pag query parameter.
     */
    private String newsPath = "noticias/json/fnc_json.php";
    private JSONObject response;
    private JSONArray newsArray;
    private SearchHistory pageInfo;
    private int totalItems;
    private int totalPages;
    /**
     * Next page to request; it starts at 2 because loadFirstPage fetches the unnumbered first
     * page, and it is advanced only after a page parses.
     */
    private int currentPage = 2;

    /**
     * True while a next-page request may be sent; set false when one is sent and back to true when
     * its response is handled.
     */
    private boolean loading = true;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    private NetworkChecker networkChecker;

    @Override
    public void onResume(){
        super.onResume();
        try {
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Listado de Noticias");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Must run after rootView is inflated; each call makes a new adapter over the same newsList.
     */
    public void initViews(){

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewNoticias);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NoticiasAdapter(getActivity(), newsList);
        recyclerView.setAdapter(adapter);
        networkChecker = new NetworkChecker(getActivity(), getActivity().getApplication());
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarNoticias);
    }
    public void setListeners() {
        ItemClickSupport.of(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {

                ((InicioActivity) getActivity()).setDrawerEnabled(false);

                // The back stack entry lets back return to this list while newsList still holds
                // its rows.
                Fragment fragment = new ArticleFragment();
                Bundle bundle = new Bundle();
                // The cast needs Article to implement Serializable; otherwise it throws
                // ClassCastException on tap.
                bundle.putSerializable("noticia", (Serializable) newsList.get(position));
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.addToBackStack("ArticuloFragment");
                transaction.commit();
                // Applies the commit at once rather than on a later main-loop pass.
                getActivity().getSupportFragmentManager().executePendingTransactions();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a page load.
                if(dy > 0) {

                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    // Load the next page when the end of the list is reached
                    if (loading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {

                        // Example: first visible 15, 6 visible, 20 total gives 21 >= 20, which
                        // triggers a load; it is cleared with the request so further scroll events
                        // don't fire duplicate requests. Offline, nothing is requested and it stays set.
                        if (networkChecker.isConnected()) {
                            loading = false;

                            // Example: with currentPage 2, the request goes to the news path with
                            // "?pag=2".
                            String newsUrl = "https://portal.example/" + newsPath + "?pag=" + currentPage;
                            loadNextPage(newsUrl);
                        }
                    }
                }
            }
        });
    }

    /**
     * Parses the response and appends its articles. Only on success does it hide the spinner, show
     * the list and set loading true; a JSONException is just logged, leaving the spinner visible
     * and the list hidden.
     */
    public void loadFirstPage(String url) {
        JsonPostTask jsonTask = new JsonPostTask(getActivity().getApplicationContext(),
                                                 url, new ResponseListener() {

            @Override
            public void onResponse(String result) {

                try {

                    // Holds the totals in pageInfo: note is the total news count, keyword the
                    // current page and category the total pages.
                    response = new JSONObject(result);
                    pageInfo = new SearchHistory();
                    pageInfo.setNote(response.getString("numero_total_noticias"));
                    pageInfo.setKeyword(response.getString("pag_actual"));
                    pageInfo.setCategory(response.getString("pag_totales"));

                    newsArray = response.getJSONArray("noticias_de_esta_pagina");

                    // A missing key in any entry throws and ends the loop; entries already
                    // appended stay in newsList without an adapter notify.
                    for (int i = 0; i < newsArray.length(); i++) {

                        JSONObject resultSet = new JSONObject();
                        resultSet = newsArray.getJSONObject(i);

                        Article noticia = new Article();
                        Calendar publicationDate = noticia.parseDate(resultSet.getString("fecha_pub"));
                        noticia.setDate(publicationDate);
                        noticia.setUrl(resultSet.getString("enlace"));
                        noticia.setCategory(resultSet.getString("categoria"));
                        noticia.setId(resultSet.getString("titulo"));
                        noticia.setImageUrl(resultSet.getString("url_imagen"));
                        noticia.setTitle(resultSet.getString("id"));
                        noticia.setContent(resultSet.getString("contenido"));
                        newsList.add(noticia);
                    }

                    pageInfo.setEntries(newsList);

                    totalItems = Integer.valueOf(pageInfo.getKeyword());
                    totalPages= Integer.valueOf(pageInfo.getCategory());

                    // One notify after all rows of the page are appended.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Lets the first scroll to the end request page 2.
                    loading = true;
                }

                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        jsonTask.execute(new JSONObject());
    }

    /**
     * Same parsing as loadFirstPage, but it leaves the spinner alone and advances currentPage.
     * Example: a page 2 response that parses makes currentPage 3, so the next scroll to the end
     * asks for pag=3.
     */
    public void loadNextPage(String url) {
        JsonPostTask jsonTask = new JsonPostTask(getActivity().getApplicationContext(),
                url, new ResponseListener() {

            @Override
            public void onResponse(String result) {

                try {

                    response = new JSONObject(result);
                    pageInfo = new SearchHistory();
                    pageInfo.setNote(response.getString("numero_total_noticias"));
                    pageInfo.setKeyword(response.getString("pag_actual"));
                    pageInfo.setCategory(response.getString("pag_totales"));
                    newsArray = response.getJSONArray("noticias_de_esta_pagina");
                    for (int i = 0; i < newsArray.length(); i++) {

                        JSONObject resultSet = new JSONObject();

                        resultSet = newsArray.getJSONObject(i);

                        Article noticia = new Article();
                        Calendar publicationDate = noticia.parseDate(resultSet.getString("fecha_pub"));
                        noticia.setDate(publicationDate);
                        noticia.setUrl(resultSet.getString("enlace"));
                        noticia.setCategory(resultSet.getString("categoria"));
                        noticia.setId(resultSet.getString("titulo"));
                        noticia.setImageUrl(resultSet.getString("url_imagen"));
                        noticia.setTitle(resultSet.getString("id"));
                        noticia.setContent(resultSet.getString("contenido"));
                        newsList.add(noticia);
                    }

                    pageInfo.setEntries(newsList);
                    totalItems = Integer.valueOf(pageInfo.getKeyword());
                    totalPages= Integer.valueOf(pageInfo.getCategory());

                    adapter.notifyDataSetChanged();
                    // Advanced only here, after parsing, so a failed page is not skipped.
                    currentPage++;
                    loading = true;
                }

                catch (JSONException e) {
                    e.printStackTrace();
                    // The same page is asked for again on the next scroll to the end.
                    loading = true;
                }
            }
        });
        jsonTask.execute(new JSONObject());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Rebuilt on each view creation, while newsList keeps the rows from before.
        rootView = inflater.inflate(R.layout.fragment_noticias, container, false);
        // Clears views already in the container before this view is added.
        if (container != null) {
            container.removeAllViews();
            container.clearDisappearingChildren();
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Articulos y Noticias");
        initViews();
        setListeners();
        // Read before the branch below, which resets it to false when it is set.
        boolean voz = ((Persistencia)getActivity().getApplication()).isVozStarted();
        ((Persistencia)getActivity().getApplication()).setScreenName("NoticiasFragment");
        // A set voz flag is consumed: no request is made and the list is shown as it stands. The
        // same holds for an instance that comes back from the back stack still holding its rows.
        if (!voz && newsList.isEmpty()) {
            // Offline, no request is made and the spinner and list visibility stay as the layout
            // inflated them.
            if (networkChecker.isConnected()) {
                String newsUrl = "https://portal.example/" + newsPath;
                loadFirstPage(newsUrl);
            }
        }
        else {
            ((Persistencia)getActivity().getApplication()).setVozStarted(false);
            // No loader runs on this path, so the list is made visible here.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
