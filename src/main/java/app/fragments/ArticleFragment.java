/*
 * Shows one article and lets the user share it or save it as a favorite. onCreateView binds the
 * three views and loadArticle fills them, taking the article either from the fragment arguments
 * or, when the application flags one as pending, from the application session. The menu's star
 * reflects isFavorite when the menu is built, and each tap calls saveFavorite or deleteFavorite,
 * which insert into or delete from the favoritos table, matching the article's title value in the
 * id column. Each database method opens its own handle in db and closes it before returning.
 */
package app.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.model.Article;

import com.squareup.picasso.Picasso;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.AnalyticsTracker;
import es.talrolor.mindalia_television.utils.AppPreferences;
import es.talrolor.mindalia_television.utils.AppResources;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.SnackbarHelper;

public class ArticleFragment extends Fragment {

    private View rootView;
    /**
     * Set by loadArticle and read by the menu and database methods; while it is null those methods
     * throw, and in isFavorite, saveFavorite and deleteFavorite the exception is caught and they
     * return false.
     */
    private Article article;
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    /**
     * Reassigned by each database method and closed in its finally block, so no handle stays open
     * between calls.
     */
    private SQLiteDatabase db;

    /**
     * A public no-argument constructor lets the framework re-create the fragment; data comes in
     * through getArguments or the application session, not through constructor parameters.
     */
    public ArticleFragment() {
        // Constructor vacío requerido
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added by the activity or other fragments, so only the entries inflated
        // from R.menu.articulo remain.
        menu.clear();
        //inflar
        getActivity().getMenuInflater().inflate(
                R.menu.articulo,
                menu
        );
        // Icon and title reflect the database at menu build time; onOptionsItemSelected later reads this title to
        // decide which way to toggle.
        MenuItem articuloFav = menu.findItem(R.id.favoritoArticulo);
        // Runs a database query each time the menu is built; a failed query reads as not saved,
        // giving the outline star and the save title.
        if (isFavorite()) {
            articuloFav.setIcon(R.mipmap.ic_star);
            articuloFav.setTitle(R.string.favorito_borrar);
        }else{
            articuloFav.setIcon(R.mipmap.ic_star_outline);
            articuloFav.setTitle(R.string.favorito_guardar);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_articulo,
                container,
                false
        );
        //Limpiar siempre
        if(container != null) {
            // The inflated rootView is not in the container yet because attachToRoot was false, so
            // clearing the container leaves it intact.
            container.removeAllViews();
            container.clearDisappearingChildren();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Articulos y Noticias");
        //Almacenar en persistencia el contexto del fragment
        String prevFragment = ((Persistencia) getActivity().getApplication()).getScreenName();
        // getScreenName() must not be null here, or the call throws out of onCreateView. The name is kept
        // when arriving from EventosFragment or FavoritosFragment.
        if(!prevFragment.equalsIgnoreCase("EventosFragment") && !prevFragment.equalsIgnoreCase("FavoritosFragment"))
        {
            ((Persistencia)getActivity().getApplication()).setScreenName("ArticuloFragment");
        }
        // bindViews must run before loadArticle, which writes the loaded article into the views
        // that bindViews finds.
        setHasOptionsMenu(true);
        bindViews();
        loadArticle();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.compartirArticulo:
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // The shared text is the article URL; the subject is the headline (held in id).
                i.putExtra(Intent.EXTRA_TEXT, article.getUrl());
                i.putExtra(Intent.EXTRA_SUBJECT, article.getId());
                startActivity(i);
                // Leaves the article screen once the share activity has been started.
                getActivity().onBackPressed();
                break;
            case R.id.favoritoArticulo:
                // Compares against a fixed literal rather than the string resource: a title equal
                // to it, ignoring case, saves; any other title, such as R.string.favorito_borrar
                // or a translation of favorito_guardar, deletes.
                if (item.getTitle().toString().equalsIgnoreCase("Guardar en favoritos")) {
                    // Icon and title change only after the table write succeeds, so a failed save
                    // or delete leaves the menu showing the current state.
                    if (saveFavorite()) {
                        item.setIcon(R.mipmap.ic_star);
                        item.setTitle(R.string.favorito_borrar);
                    }
                }
                else if (deleteFavorite()) {
                    item.setIcon(R.mipmap.ic_star_outline);
                    item.setTitle(R.string.favorito_guardar);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pops the article's own entry, named "ArticuloFragment" by NewsFragment and FavoritesFragment;
        // when InicioActivity has popped it already, nothing more is popped.
        getActivity().getSupportFragmentManager().popBackStack("ArticuloFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tracking failure is logged and swallowed so it cannot stop the screen from resuming.
        try {
           AnalyticsTracker.Companion.getLazyInstance().trackScreen(getActivity(),"Noticia en Detalle");
        }catch (Exception e){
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

    /**
     * Returns true only when a row was inserted; any exception, including one from a null article,
     * returns false.
     */
    public boolean saveFavorite() {
        try {
            db = AppResources.openDatabase(getActivity());
            ContentValues values = new ContentValues();
            // The id (held in title) goes under "id" and the headline (held in id) under "titulo";
            // isFavorite and deleteFavorite match on the title, so all three must stay in step.
            values.put("id", article.getTitle());
            values.put("titulo", article.getId());
            values.put("tipo", "articulo");
            // insert reports a rejected row as -1 rather than throwing, so this check is what
            // turns that case into false.
            if (db.insert("favoritos", null, values) <= 0)
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Runs on every exit, including the early returns, closing this call's handle and then
            // one more handle opened and closed at once.
            db.close();
            AppResources.openDatabase(getActivity()).close();
        }
        return true;
    }

    /**
     * Returns true when at least one row with the article's title value in id was removed; zero
     * matching rows, meaning it was not saved, returns false and the menu stays as it is.
     */
    public boolean deleteFavorite() {
        try {
            db = AppResources.openDatabase(getActivity());
            if (db.delete("favoritos", "id = ?", new String[]{article.getTitle()}) <= 0)
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            db.close();
            AppResources.openDatabase(getActivity()).close();
        }
        return true;
    }

    /**
     * Looks up views inside rootView, so it can only run after onCreateView has inflated it.
     */
    public void bindViews() {
        imageView = rootView.findViewById(R.id.imgArticulo);
        titleView = rootView.findViewById(R.id.lblTituloArticulo);
        contentView = rootView.findViewById(R.id.lblContenidoArticulo);
    }

    /**
     * Counts rows whose id equals the article's title value; only a count of exactly one gives
     * true, so zero rows or a duplicated entry (count 2) both give false.
     */
    public boolean isFavorite() {
        boolean isFavorite = false;
        Cursor c = null;
        try {
            db = AppResources.openDatabase(getActivity());
            c = db.query("favoritos", new String[] { "id", "titulo", "tipo" },
                    "id = ?", new String[] { article.getTitle() }, null, null, null);
            if (c.getCount() == 1)
                isFavorite = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // c stays null when opening or querying throws, so c.close() can throw here; this
            // inner catch keeps that from escaping and the method still returns false.
            try
            {
                c.close();
                db.close();
                AppResources.openDatabase(getActivity()).close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return isFavorite;
    }

    /**
     * Any failure in either branch, such as missing arguments or a null image URL, is caught and
     * reported by a snackbar anchored on imageView instead of ending the fragment.
     */
    public void loadArticle() {
        try {
            Persistencia session = (Persistencia) getActivity().getApplication();
            if (!session.isArticlePending()) {
                // Used when no article is pending; otherwise the article comes from the session.
                Object obj = getArguments().get("noticia");
                article = (Article) obj;
                // An empty URL skips Picasso, so the image view keeps what the layout gives it; a
                // null URL throws here and leaves title and content unset.
                if (!article.getImageUrl().isEmpty()) {
                    Picasso.with(getActivity()).load(article.getImageUrl()).into(imageView);
                }
                titleView.setText(article.getId());
                // Html.fromHtml turns the HTML markup in the content into styled text for the
                // TextView.
                contentView.setText(Html.fromHtml(article.getContent()));
            } else {
                article = ((Persistencia)getActivity().getApplication()).getSession();
                if(!article.getImageUrl().isEmpty()){
                    Picasso.with(getActivity()).load(article.getImageUrl()).into(imageView);
                }
                titleView.setText(article.getId());
                contentView.setText(Html.fromHtml(article.getContent()));
                ((Persistencia)getActivity().getApplication()).setArticlePending(false);
                AppPreferences preferences = new AppPreferences(getActivity().getApplicationContext());
                preferences.setNotificationPending(false);
            }
        }catch (Exception e){
            SnackbarHelper snackbarHelper = new SnackbarHelper();
            String message = getString(R.string.error);
            snackbarHelper.showMessage(imageView,message,getActivity());
            e.printStackTrace();
        }
    }

}
