/*
 * Shows a paged grid of conferences fetched as JSON, plus an optional promotional banner from a
 * second feed. onCreateView builds the views and listeners, then, when online and the list is
 * empty, requests the first page and the banner. Each response appends to conferenceList and
 * refreshes the adapter. Scrolling down to the end of the grid requests the next page with pag set
 * to currentPage, and canLoadMore blocks further paging requests until a response arrives. Tapping
 * a cell replaces the content frame with a detail fragment on the back stack, and tapping the
 * banner opens its link in Chrome or else in any app that can view it.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ConferenciasAdapter;
import app.model.Category;
import app.model.SearchResults;
import app.model.SourceInfo;

import com.squareup.picasso.Picasso;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.ItemClickSupport;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private ConferenciasAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * Holds the conference array of the most recent response and is replaced by each load.
     */
    private JSONArray conferences;
    /**
     * Created with the fragment and kept when the view is recreated, so every loaded page
     * accumulates here in arrival order and cell positions index straight into it.
     */
    private ArrayList<SourceInfo> conferenceList = new ArrayList<>();
    /**
     * Rebuilt by each response. The label takes numero_total_conferencias, the query takes
     * pag_actual and the filter takes pag_totales, all as strings. It stays null until a first
     * body parses as a JSON object.
     */
    private SearchResults pageInfo;

    /**
     * Both are parsed in loadConferences from the first page's fields; see there for which field
     * feeds which.
     */
    private int totalConferences;
    private int totalPages;
    /**
     * The first page is fetched by loadConferences without a pag parameter, so paging starts by
     * asking for page 2. currentPage then advances after each loadNextPage response that holds its
     * page, so one that failed to parse is asked for again.
     */
    private int currentPage = 2;
    /**
     * Filled on each downward scroll from the layout manager. firstVisibleItem gets the child
     * count and visibleItemCount the first visible position, so their sum is the position just
     * past the last laid-out cell.
     */
    private int totalItemCount, visibleItemCount, firstVisibleItem;
    /**
     * Cleared when a paging request is sent and set again by any response, even one that failed to
     * parse.
     */
    private boolean canLoadMore = true;
    private TextView emptyLabel;
    private ProgressBar progressBar;
    private ImageView bannerImage;

    /**
     * Set by loadBanner from an entry whose tipo is banner. onResume reads the image URL to show
     * the banner, and the banner click reads the link. Both stay null until such an entry arrives.
     */
    private String bannerImageUrl;
    private String bannerLink;
    /**
     * Created in initViews and checked before every network request this fragment makes.
     */
    private NetworkChecker connectionChecker;

    /**
     * Must run before setupListeners, setupBannerClick and the loads, which all use the views and
     * the connection checker found here.
     */
    public void initViews(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewConferencias);
        recyclerView.setHasFixedSize(true);
        // The layout manager comes from the layout itself, so the RecyclerView must be declared
        // with a GridLayoutManager there or this cast throws ClassCastException.
        layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built over conferenceList. Loads append to that list and then call
        // notifyDataSetChanged rather than creating a new adapter.
        adapter = new ConferenciasAdapter(getActivity(), conferenceList);
        recyclerView.setAdapter(adapter);

        connectionChecker = new NetworkChecker(getActivity(), getActivity().getApplication());

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarConferencias);
        emptyLabel = (TextView) rootView.findViewById(R.id.lblCeroConferencias);
        bannerImage = (ImageView) rootView.findViewById(R.id.imgBannerNovedades);
    }

    public void setupListeners(){

        // Positions come from the adapter, so they index conferenceList directly.
        ItemClickSupport.of(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                //Abre el detalle de la conferencia seleccionada
                ((InicioActivity)getActivity()).setDrawerEnabled(false);
                Fragment mFragment = new ConferenciaDetalleFragment();
                Bundle mBundle = new Bundle();
                // The detail fragment receives the conference id under "id". Under "titulo" it
                // receives the url field, which holds the JSON titulo as mapped in
                // loadConferences.
                mBundle.putSerializable("id", conferenceList.get(position).getId());
                mBundle.putString("titulo", conferenceList.get(position).getUrl());
                mFragment.setArguments(mBundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Runs any queued transactions first so this replace acts on the fragment
                // currently in content_frame.
                fragmentManager.executePendingTransactions();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, mFragment);
                // Back returns to this same instance, whose conferenceList is still filled, so
                // onCreateView skips reloading.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls and purely horizontal scrolls never trigger paging.
                if(dy > 0) //detecta el scroll hacia abajo
                {
                    firstVisibleItem = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.findFirstVisibleItemPosition();
                    // Loads more only when the last visible row reaches the end of the list, e.g.
                    // firstVisibleItem 10 + visibleItemCount 6 >= totalItemCount 16. canLoadMore
                    // blocks repeat requests until a response sets it back to true; offline,
                    // nothing is requested and it stays set.
                    if(canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount){
                        //llamada a la lista de conferencias paginada
                        if(connectionChecker.isConnected()){
                            canLoadMore = false;
                            // The page number is sent as pag. currentPage only advances inside
                            // loadNextPage's response.
                            loadNextPage("https://www.tv.example/app_android/listado_conferencias.php?pag=" + currentPage);
                        }
                    }
                }
            }
        });
    }

    private void setupBannerClick(){
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty link makes the tap do nothing.
                if(bannerLink != null && !bannerLink.isEmpty()){
                    try{
                        Intent viewNotice = new Intent("android.intent.action.MAIN");
                        // The explicit Chrome component makes startActivity throw
                        // ActivityNotFoundException when Chrome is absent, and that exception
                        // falls through to the generic view intent below.
                        viewNotice.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                        viewNotice.addCategory("android.intent.category.LAUNCHER");
                        viewNotice.setData(Uri.parse(bannerLink));
                        startActivity(viewNotice);
                    }catch(ActivityNotFoundException exception){
                        // Any app that handles ACTION_VIEW for the link can open it here.
                        Intent viewNotice = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLink));
                        startActivity(viewNotice);
                    }
                }
            }
        });
    }

    //carga de las conferencias vía json
    public void loadConferences(String JSON_URL) {
        new JsonPostTask(getActivity().getApplicationContext(), JSON_URL, new ResponseListener() {
            @Override
            public void onResponse(String serverResponse) {
                try {
                    // A body that isn't a JSON object, or that lacks one of these keys, throws
                    // here and is caught below. The list then stays as it was, and the screen is
                    // still updated.
                    JSONObject rawData = new JSONObject(serverResponse);
                    pageInfo = new SearchResults();
                    pageInfo.setLabel(rawData.getString("numero_total_conferencias"));
                    pageInfo.setQuery(rawData.getString("pag_actual"));
                    pageInfo.setFilter(rawData.getString("pag_totales"));

                    conferences = rawData.getJSONArray("conferencias_de_esta_pagina");

                    // Each conference maps titulo to url, url_imagen to source, id to id and fecha
                    // to title. A missing key in one item stops the loop, and the items already
                    // added are kept.
                    for(int i = 0; i < conferences.length(); i++){
                        JSONObject jo = new JSONObject();
                        jo = conferences.getJSONObject(i);
                        SourceInfo item = new SourceInfo();
                        item.setUrl(jo.getString("titulo"));
                        item.setSource(jo.getString("url_imagen"));
                        item.setId(jo.getString("id"));
                        item.setTitle(jo.getString("fecha"));
                        conferenceList.add(item);
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                if(pageInfo != null){
                    pageInfo.setItems(conferenceList);
                }
                try{
                    // totalConferences takes the pag_actual string held in query, and totalPages
                    // takes the pag_totales string held in filter. A non-numeric value or a null
                    // pageInfo throws and leaves both at their previous values, zero at first.
                    totalConferences = Integer.valueOf(pageInfo.getQuery());
                    totalPages = Integer.valueOf(pageInfo.getFilter());
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // A first page with zero conferences, or one that failed before its first item,
                // shows the empty label instead of the grid.
                if(conferenceList.size() == 0){
                    emptyLabel.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }else{
                    emptyLabel.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Reopens paging, which a scroll may have closed while this first page was
                // loading.
                canLoadMore = true;
            }
        }).execute(new JSONObject[] {new JSONObject()});
    }

    //carga de la siguiente página de conferencias vía json
    public void loadNextPage(String JSON_URL) {
        // Parses exactly as loadConferences does, but it only appends rows and leaves the empty
        // label and the progress bar alone.
        new JsonPostTask(getActivity().getApplicationContext(), JSON_URL, new ResponseListener() {
            @Override
            public void onResponse(String serverResponse) {
                try {
                    JSONObject rawData = new JSONObject(serverResponse);
                    pageInfo = new SearchResults();
                    pageInfo.setLabel(rawData.getString("numero_total_conferencias"));
                    pageInfo.setQuery(rawData.getString("pag_actual"));
                    pageInfo.setFilter(rawData.getString("pag_totales"));

                    conferences = rawData.getJSONArray("conferencias_de_esta_pagina");
                    // Counted once the page array is read and before its items are parsed. A bad
                    // item midway therefore still moves on to the next page, and the items added
                    // before it are kept.
                    currentPage++;

                    for(int i = 0; i < conferences.length(); i++){
                        JSONObject jo = new JSONObject();
                        jo = conferences.getJSONObject(i);
                        SourceInfo item = new SourceInfo();
                        item.setUrl(jo.getString("titulo"));
                        item.setSource(jo.getString("url_imagen"));
                        item.setId(jo.getString("id"));
                        item.setTitle(jo.getString("fecha"));
                        conferenceList.add(item);
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                pageInfo.setItems(conferenceList);
                adapter.notifyDataSetChanged();
                // Set even after a failed parse, so the next downward scroll to the end asks for
                // the same page again.
                canLoadMore = true;
            }
        }).execute(new JSONObject[] {new JSONObject()});
    }

    /**
     * Adds nothing to Fragment's onCreate; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_conferencias, container, false);
        // Removes the views still in the container, including any being animated out, so only this
        // fragment's view remains once the fragment manager attaches it.
        if(container != null){
            container.removeAllViews();
            container.clearDisappearingChildren();
        }

        // Any failure while setting the title, such as a missing action bar, is printed and
        // ignored.
        try{
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Conferencias en Directo");
        }catch(Exception ex){
            ex.printStackTrace();
        }

        ((Persistencia)getActivity().getApplication()).setScreenName("ConferenciaFragment");

        // Order matters, because initViews creates everything that the two setup methods and the
        // loads below use.
        initViews();
        setupListeners();
        setupBannerClick();

        // When restoring, or when this instance comes back from the back stack still holding its
        // rows, no request is made and the list shows whatever conferenceList already holds. The
        // flag is cleared so the next creation loads again. When offline, nothing loads and the
        // progress bar stays visible.
        if(!((Persistencia)getActivity().getApplication()).isVozStarted() && conferenceList.isEmpty()) {
            if(connectionChecker.isConnected()){
                // Both loads start together and finish independently, so the banner may arrive
                // before or after the first page.
                loadConferences("https://www.tv.example/app_android/listado_conferencias.php");
                loadBanner("https://portal.example/noticias/json/pantalla_inicio.php");
            }
        }else{
            ((Persistencia) getActivity().getApplication()).setVozStarted(false);
            // No request is made in this branch, so the progress bar is hidden and the grid shown
            // directly.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Reads a JSON array of entries. Each entry needs url_imagen and tipo, while
     * fecha_publicacion, titulo and id are optional. For every entry whose tipo is banner, enlace
     * and url_imagen are copied into bannerLink and bannerImageUrl, so a later banner overwrites
     * an earlier one.
     */
    public void loadBanner(String JSON_URL) {
        new JsonPostTask(getActivity().getApplicationContext(), JSON_URL, new ResponseListener() {
            @Override
            public void onResponse(String serverResponse) {
                ArrayList<Category> categoriesList = new ArrayList<>();
                try {
                    JSONArray rawData = new JSONArray(serverResponse);
                    for(int i = 0; i < rawData.length(); i++){
                        JSONObject jo = new JSONObject();
                        jo = rawData.getJSONObject(i);
                        // Fields map fecha_publicacion to description, titulo to color, id to
                        // slug, url_imagen to order and tipo to name.
                        Category category = new Category();
                        if(jo.has("fecha_publicacion")){
                            category.setDescription(jo.getString("fecha_publicacion"));
                        }
                        if(jo.has("titulo")){
                            category.setColor(jo.getString("titulo"));
                        }
                        if(jo.has("id")){
                            category.setSlug(jo.getString("id"));
                        }
                        // url_imagen and tipo are read without a has check, so an entry lacking
                        // either throws and ends the loop here, keeping the entries before it.
                        category.setOrder(jo.getString("url_imagen"));
                        category.setName(jo.getString("tipo"));
                        if(category.getName().equals("banner")){
                            if(jo.has("enlace")){
                                bannerLink = jo.getString("enlace");
                            }
                            if(jo.has("url_imagen")){
                                bannerImageUrl = jo.getString("url_imagen");
                            }
                        }
                        categoriesList.add(category);
                    }
                } catch (Exception ignored) { ignored.printStackTrace(); }

                // The banner is shown only when the first entry is a banner. A banner found later
                // only sets the fields, and onResume applies them.
                // Skipped once the fragment has left its activity, as there is nothing to show it in.
                if(getActivity() != null && !categoriesList.isEmpty() && categoriesList.get(0).getName().equals("banner")){
                    bannerImage.setVisibility(View.VISIBLE);
                    // bannerImageUrl is non-null here, because a banner entry reaches the list
                    // only after its url_imagen has been read and stored.
                    Picasso.with(getActivity()).load(bannerImageUrl).into(bannerImage);
                    categoriesList.remove(0);
                }

            }
        }).execute(new JSONObject[] {new JSONObject()});
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Tracking failures are printed and never stop the resume.
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Listado de Conferencias");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        //Si hay un banner que cargar lo cargamos
        try{
            // Re-applies a banner fetched earlier by this instance. This covers a return from the
            // back stack, where onCreateView makes no new request.
            if(bannerImageUrl != null){
                Picasso.with(getActivity()).load(bannerImageUrl).into(bannerImage);
                bannerImage.setVisibility(View.VISIBLE);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * onStart, onStop and onPause only delegate to Fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
