/*
 * Shows a grid of a YouTube channel's videos, fetched from the YouTube Data API search endpoint,
 * with paging on scroll and a keyword search. onCreateView sets up the RecyclerView and its
 * listeners, then starts a VideoSearchTask for the newest videos; scrolling to the end starts a
 * NextPageTask with the saved page token, and the search dialog starts a VideoSearchTask with the
 * user's term. Both tasks store the fetched JSON in the shared response field on a background
 * thread and call parseVideos on the main thread, which appends to the videos list the adapter
 * shows. The isSearching flag in the Persistencia application object decides whether the list is
 * cleared first, whether a page token is saved and which fields are read; onPause and the end of a
 * search reset it.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.VideosAdapter;
import app.model.Publication;
import app.model.Section;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.ReproductorActivity;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.HtmlDecoder;
import es.talrolor.mindalia_television.utils.ItemClickSupport;
import es.talrolor.mindalia_television.utils.JsonFetcher;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.Persistencia;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragmento que muestra los últimos vídeos del canal de YouTube
 */
public class VideosFragment extends Fragment {

    /**
     * Page size used in every request URL, appended as "&maxResults=50".
     */
    static int maxResults = 50;
    private View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Written by whichever task finished its background fetch last and read by parseVideos; when a
     * fetch throws, the exception is only logged and the field keeps its earlier value.
     */
    private JSONObject response;
    private JSONArray items;
    /**
     * Rebuilt on each parse: its title holds the next page token and its articles hold the whole
     * accumulated video list.
     */
    private Section pageInfo;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private VideosAdapter adapter;
    private ProgressBar progressBar;
    private NetworkChecker networkChecker;
    /**
     * The search term goes straight after q=; the fields filter limits each item to the video id,
     * the title and the medium thumbnail URL, which is why parseVideos skips date and description
     * while searching.
     */
    private String searchUrlPrefix = "https://www.googleapis.com/youtube/v3/search?part=snippet&fields=items(id(videoId),snippet(title,thumbnails(medium(url))))&channelId=YOUR_CHANNEL_ID&key=YOUR_API_KEY&q=";
    /**
     * Ordered by date, so the first page holds the channel's newest uploads.
     */
    private String defaultSearchUrl = "https://www.googleapis.com/youtube/v3/search?key=YOUR_API_KEY&channelId=YOUR_CHANNEL_ID&part=snippet,id&order=date&maxResults=" + maxResults;
    /**
     * The one list shared by the adapter and parseVideos; pages are appended to it, and it is
     * cleared only when a search starts.
     */
    private ArrayList<Publication> videos = new ArrayList<>();
    /**
     * True while no next-page request is in flight; cleared before NextPageTask starts and set
     * again in each task's onPostExecute, so scrolling cannot start a second page request while
     * one is running.
     */
    private boolean loadingMore = true;

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Analytics failures are logged and do not affect the screen.
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Vídeos de Solvana Televisión");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("Buscar videos");
        View customView = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialogo_busqueda_videos, null);
        builder.setView(customView);

        // Declared final so the button callback can read the text at the moment it is pressed.
        final EditText searchBox = (EditText) customView.findViewById(R.id.txtBuscarVideos);
        builder.setPositiveButton("Buscar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input does nothing. The term is URL-encoded and spaces become '+', so
                // "yoga nidra" is sent as q=yoga+nidra followed by "&maxResults=50".
                if (searchBox.getText().length() > 0) {
                    ((Persistencia) getActivity().getApplication()).setSearching(true);
                    String tail = "&maxResults=" + maxResults;
                    String searchTerm = Uri.encode(searchBox.getText().toString(), " ").replace(" ", "+");
                    new VideoSearchTask(searchUrlPrefix + searchTerm + tail).execute();
                }
            }
        });
        builder.show();
    }

    public void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewVideos);
        recyclerView.setHasFixedSize(true);
        // The layout manager is taken from the layout file; the cast requires a GridLayoutManager,
        // which the scroll listener relies on for findFirstVisibleItemPosition.
        layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given the shared list itself, so later appends appear after
        // notifyDataSetChanged.
        adapter = new VideosAdapter(getActivity(), videos);
        recyclerView.setAdapter(adapter);
        networkChecker = new NetworkChecker(getActivity(), getActivity().getApplication());
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarVideos);
    }

    public void setupListeners() {
        ItemClickSupport.of(recyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Creamos un intent y guardamos el objeto en un extra
                        Intent intentDetails = new Intent(getActivity(), ReproductorActivity.class);
                        Bundle bundle = new Bundle();
                        // parseVideos stores the decoded title through setId and the videoId
                        // through setHeadline, so these extras carry the title under titulo, the
                        // video id under id, the description under descripcion and the publish
                        // time under fecha; search results leave the last two unset.
                        bundle.putString("titulo", videos.get(position).getId());
                        bundle.putString("id", videos.get(position).getHeadline());
                        bundle.putString("descripcion", videos.get(position).getContent());
                        bundle.putString("fecha", videos.get(position).getAuthor());
                        intentDetails.putExtras(bundle);
                        startActivity(intentDetails);
                    }
                });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (loadingMore) {
                        // Example: with 6 children on screen, the first at position 44 and 50
                        // items in total, 44 + 6 = 50 reaches the end and a next page is
                        // requested.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            // Ejecutamos la búsqueda si rellenamos la última fila. Offline, or
                            // with no next page token (search results, last page), nothing is
                            // requested and loading stays armed.
                            if (networkChecker.isConnected() && pageInfo.getTitle() != null) {
                                // Disarmed before the task starts, so further scroll events during
                                // the fetch are ignored.
                                loadingMore = false;
                                String tail = "&maxResults=" + maxResults;
                                String url = "https://www.googleapis.com/youtube/v3/search?key=YOUR_API_KEY&channelId=YOUR_CHANNEL_ID&part=snippet,id&order=date&maxResults=" + maxResults;
                                // The request is always the channel listing with the saved token
                                // appended as pageToken, so later pages never come from a search.
                                new NextPageTask(url + tail + "&pageToken=" + pageInfo.getTitle()).execute();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Convierte el JSON de la peticion en una lista de vídeos
     */
    public void parseVideos() {
        // A JSON error stops the loop but keeps the videos parsed before it, and pageInfo still
        // receives the list below.
        try {
            // Guardamos el token de la página siguiente y la lista de vídeos
            pageInfo = new Section();
            // Body
            JSONObject jsonBody;

            if (!((Persistencia) getActivity().getApplication()).isSearching()) {
                Log.d("VideosFragment", response.toString());
                // The token is saved only for the channel listing. The last page has none, and its
                // items are still parsed.
                pageInfo.setTitle(response.optString("nextPageToken", null));
            }

            // A response without an items array throws here, and nothing is appended.
            items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                jsonBody = new JSONObject();
                jsonBody = (JSONObject) items.getJSONObject(i);
                Publication video = new Publication();
                JSONObject jsonResourceId;
                jsonResourceId = new JSONObject();
                jsonResourceId = jsonBody.getJSONObject("id");
                // Playlists and channels have no videoId and are skipped.
                if (!jsonResourceId.has("videoId")) continue;
                video.setHeadline(jsonResourceId.getString("videoId"));
                JSONObject jsonSnippet;
                jsonSnippet = new JSONObject();
                // Snippet: obtenemos título y descripción
                jsonSnippet = jsonBody.getJSONObject("snippet");
                // HTML entities in the API text are decoded with HtmlDecoder before display.
                video.setId(HtmlDecoder.decode(jsonSnippet.getString("title")));
                // Search responses are filtered to id, title and thumbnail, so publishedAt and
                // description are read only for the channel listing, where reading them in search
                // mode would throw.
                if (!((Persistencia) getActivity().getApplication()).isSearching()) {
                    video.setAuthor(jsonSnippet.getString("publishedAt"));
                    String description = jsonSnippet.getString("description");
                    video.setContent(HtmlDecoder.decode(description));
                }
                JSONObject jsonThumbnails;
                jsonThumbnails = new JSONObject();
                jsonThumbnails = jsonSnippet.getJSONObject("thumbnails");
                JSONObject jsonDefaultSizeImage;
                jsonDefaultSizeImage = new JSONObject();
                jsonDefaultSizeImage = jsonThumbnails.getJSONObject("medium");
                // The medium thumbnail URL is kept in the summary field.
                video.setSummary(jsonDefaultSizeImage.getString("url"));
                videos.add(video);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try so it runs even after a parse error; pageInfo is assigned first in the
        // try, so it is set by the time this runs.
        pageInfo.setArticles(videos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // Provides the buscarVideos item that onOptionsItemSelected handles; inflation errors
            // are only logged.
            getActivity().getMenuInflater().inflate(R.menu.fragment_videos, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_videos, container, false);
        // Habilitamos el soporte a los menús
        setHasOptionsMenu(true);

        if (container != null) {
            container.removeAllViews();
            container.clearDisappearingChildren();
        }
        // Título del toolbar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Solvana Televisión");
        // Guardamos la pantalla actual
        ((Persistencia) getActivity().getApplication()).setScreenName("VideosFragment");
        setupRecyclerView();
        setupListeners();

        // Petición al servidor de YouTube para obtener los últimos vídeos
        if (networkChecker.isConnected()) {
            String tail = "&maxResults=" + maxResults;
            // Offline, no request is made and the progress bar stays visible, because only
            // VideoSearchTask's onPostExecute hides it.
            new VideoSearchTask(defaultSearchUrl + tail).execute();
        }
        return rootView;
    }

    /**
     * Muestra el buscador de vídeos
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.buscarVideos:
                showSearchDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dejamos de estar en una búsqueda
        ((Persistencia) getActivity().getApplication()).setSearching(false);
    }

    /**
     * Tarea para obtener la siguiente lista de vídeos en el scroll
     */
    private class NextPageTask extends AsyncTask<String, Void, Boolean> {

        private String url;

        public NextPageTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JsonFetcher jsonFetcher = new JsonFetcher(url);
                // Runs off the main thread; the result travels through the shared response field,
                // and the returned Boolean is always null.
                response = jsonFetcher.fetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Parsed here, on the main thread, because it adds to the list the RecyclerView reads.
            parseVideos();
            // The adapter already holds the shared list, so a refresh is enough to show the
            // appended page.
            adapter.notifyDataSetChanged();
            // Re-armed even when the fetch failed, so the next scroll to the end tries again.
            loadingMore = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Tarea para obtener lista de vídeos con una búsqueda
     */
    private class VideoSearchTask extends AsyncTask<String, Void, Boolean> {

        private String url;

        public VideoSearchTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JsonFetcher jsonFetcher = new JsonFetcher(url);
                response = jsonFetcher.fetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Parsed here, on the main thread, because it adds to the list the RecyclerView reads.
            parseVideos();
            // When the fragment has been detached, getActivity returns null and both adapter
            // branches are skipped.
            if (getActivity() != null) {
                // onPreExecute cleared the list for a search, so a refresh shows only the results;
                // the flag is then reset so later parses read the full fields again.
                if (((Persistencia) getActivity().getApplication()).isSearching()) {
                    adapter.notifyDataSetChanged();
                    loadingMore = true;
                    ((Persistencia) getActivity().getApplication()).setSearching(false);
                } else {
                    // For the channel listing, a new adapter is attached over the same shared
                    // list.
                    adapter = new VideosAdapter(getActivity(), videos);
                    recyclerView.setAdapter(adapter);
                    loadingMore = true;
                }
            }
            // Runs whether or not the fetch succeeded, swapping the loading bar for the grid.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Si es una búsqueda reseteamos la lista
            if (((Persistencia) getActivity().getApplication()).isSearching()) {
                videos.clear();
            }
        }
    }
}
