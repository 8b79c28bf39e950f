/*
 * Lists the favorite articles and videos stored in the local "favoritos" table and opens the one
 * the user taps. onCreateView inflates the layout and builds the list through initViews, and
 * onResume reloads the rows through loadFavorites each time the screen comes back, then switches
 * between the list and the empty text. A tapped video is passed to the player activity only
 * through flags and an id left in the Persistencia application object. A tapped article is fetched
 * by loadArticle and stored there as the session, and OpenArticleTask then swaps in
 * ArticleFragment. The list given to the adapter is the same object that loadFavorites clears and
 * refills in place.
 */
package app.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FavoritosAdapter;
import app.model.Article;
import app.model.Metadata;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.activities.InicioActivity;
import es.talrolor.mindalia_television.activities.ReproductorActivity;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.AppResources;
import es.talrolor.mindalia_television.utils.ItemClickSupport;
import es.talrolor.mindalia_television.utils.JsonPostTask;
import es.talrolor.mindalia_television.utils.NetworkChecker;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.ResponseListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment {

    /**
     * Set in onCreateView; initViews looks up every child view from it, so it must be inflated
     * first.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FavoritosAdapter adapter;
    /**
     * Same list object handed to the adapter in initViews; it is refilled in place and never
     * reassigned, so positions in it match adapter positions.
     */
    private ArrayList<Metadata> favorites;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * The tapped favorite's code is appended to this to form the article request in loadArticle.
     */
    private String articleUrl = "https://portal.example/noticias/json/nc_json.php?id=";
    /**
     * Written by the click listener just before loadArticle reads it.
     */
    private String selectedId;
    private NetworkChecker networkChecker;

    /**
     * Opened and closed inside each loadFavorites call, not held between calls.
     */
    private SQLiteDatabase database;

    // Shows the article screen; loadArticle runs it once the fetched article is in the session
    private class OpenArticleTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Does no work and returns true, so the fragment transaction runs in onPostExecute on the
         * main thread.
         */
        @Override
        protected Boolean doInBackground(String... params){

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result){

            // A detached fragment has no activity to take the drawer call or the fragment manager,
            // so the task ends.
            if (getActivity() == null) return;
            ((InicioActivity) getActivity()).setDrawerEnabled(false);

            Fragment fragment = new ArticleFragment();
            FragmentManager manager = getActivity().getSupportFragmentManager();
            // Flushes already queued transactions so this replace is applied after them.
            manager.executePendingTransactions();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            // Back returns to the favorites list because the replace is kept on the back stack
            // under this name.
            transaction.addToBackStack("ArticuloFragment");
            transaction.commit();

        }
    }

    /**
     * Fetches the article for selectedId and, in the response callback, builds an Article from its
     * JSON fields. The finally block runs whether or not parsing succeeded, so an Article holding
     * only the fields set before a JSONException still becomes the session and the article screen
     * still opens.
     */
    private void loadArticle() {

        // Needs an attached activity at call time; it is only called from the row click listener.
        JsonPostTask jsonPostTask = new JsonPostTask(getActivity().getApplicationContext(), articleUrl + selectedId, new ResponseListener() {
            @Override
            public void onResponse(String responseString) {

                // The user has left the screen: there is nothing to open the article in.
                if (getActivity() == null) return;
                JSONObject articleJSON;
                Article selectedArticle = new Article();

                try {
                    articleJSON = new JSONObject(responseString);

                    selectedArticle.setImageUrl(articleJSON.getString("url_imagen"));
                    selectedArticle.setUrl(articleJSON.getString("enlace"));
                    selectedArticle.setId(articleJSON.getString("titulo"));
                    selectedArticle.setContent(articleJSON.getString("contenido"));
                    selectedArticle.setTitle(articleJSON.getString("id"));
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    ((Persistencia)getActivity().getApplication()).setSession(selectedArticle);
                    new OpenArticleTask().execute();
                }
            }
        });

        // The body is an empty JSON object; the article id travels in the URL's query string.
        jsonPostTask.execute(new JSONObject());
    }

    /**
     * Runs on every return to the screen, so favorites added or removed elsewhere show up. With
     * rows and the voz flag set, this pass attaches no click listener and sends no notify; it only
     * clears the flag, so the next resume does both.
     */
    @Override
    public void onResume(){
        super.onResume();
        // An analytics failure is logged and ignored so the list still loads.
        try {
            AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(), "Favoritos");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // True only when at least one row was read.
        Boolean hasFavorites = loadFavorites();

        if (hasFavorites) {

            boolean voz = ((Persistencia)getActivity().getApplication()).isVozStarted();
            ((Persistencia)getActivity().getApplication()).setScreenName("FavoritosFragment");
            if (!voz) {
                setItemClickListener();
                adapter.notifyDataSetChanged();
            }
            else {
                ((Persistencia) getActivity().getApplication()).setVozStarted(false);
            }

            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else {
            // Empty table: the spinner is hidden and the empty text shown; the list's visibility
            // is left as it is.
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a fresh empty list and adapter, so a recreated view shows no rows until onResume
     * loads them.
     */
    public void initViews(){

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewFavoritos);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        favorites = new ArrayList<>();
        adapter = new FavoritosAdapter(getActivity(), favorites);
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarFavoritos);
        emptyView = (TextView) rootView.findViewById(R.id.sinFavoritos);
        networkChecker = new NetworkChecker(getActivity(), getActivity().getApplication());
    }

    /**
     * Chooses by the row's type, ignoring case; types other than "articulo" and "video" do nothing
     * on tap.
     */
    public void setItemClickListener() {
        ItemClickSupport.of(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {

                String type = favorites.get(position).getType();

                if (type.equalsIgnoreCase("articulo")) {
                    ((Persistencia) getActivity().getApplication()).setArticlePending(true);
                    selectedId = favorites.get(position).getCode();
                    // When offline, an article click does nothing beyond setting the pending-article flag.
                    if (networkChecker.isConnected()) {
                        loadArticle();
                    }
                }
                else if (type.equalsIgnoreCase("video")) {
                    ((Persistencia) getActivity().getApplication()).setVideoPending(true);
                    // The player activity gets no extras; it has only the pending flag and this id
                    // in the application object to go on.
                    String id = favorites.get(position).getCode();
                    ((Persistencia)getActivity().getApplication()).setPendingVideoId(id);
                    Intent intent = new Intent(getActivity(), ReproductorActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_favoritos, container, false);

        // Clears views already in the container before the fragment's own view is added.
        if (container != null) {
            container.removeAllViews();
            container.clearDisappearingChildren();
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Favoritos");
        ((Persistencia)getActivity().getApplication()).setScreenName("FavoritosFragment");
        initViews();
        return rootView;
    }

    /**
     * Reads every row of the table in query order, with no filter or sort, into Metadata with code
     * from id, name from titulo and type from tipo. Example: three rows give a list of three and
     * return true; an empty table gives an empty list, notifies the adapter so stale rows
     * disappear, and returns false. The path with rows sends no notify itself; onResume does.
     */
    public boolean loadFavorites() {

        favorites.clear();
        String[] columns = {"id", "titulo", "tipo"};

        database = AppResources.openDatabase(getActivity());
        Cursor cursor = database.query("favoritos", columns, null, null, null, null, null);

        // moveToFirst is false only when the table has no rows.
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String titulo = cursor.getString(cursor.getColumnIndex("titulo"));
                String tipo = cursor.getString(cursor.getColumnIndex("tipo"));
                Metadata fav = new Metadata();
                fav.setCode(id);
                fav.setName(titulo);
                fav.setType(tipo);
                favorites.add(fav);
            } while (cursor.moveToNext());
        }
        else {
            favorites.clear();
            adapter.notifyDataSetChanged();
        }

        cursor.close();
        database.close();

        AppResources.openDatabase(getActivity()).close();

        return favorites.size() > 0;
    }

}
