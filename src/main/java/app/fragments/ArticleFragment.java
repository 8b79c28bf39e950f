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

import app.model.Article;

import c.b.a.t;

import es.talrolor.mindalia_television.R;
import es.talrolor.mindalia_television.utils.Analytics;
import es.talrolor.mindalia_television.utils.AppPreferences;
import es.talrolor.mindalia_television.utils.AppResources;
import es.talrolor.mindalia_television.utils.Persistencia;
import es.talrolor.mindalia_television.utils.SnackbarHelper;

/**
 * Shows one Article and lets the user share it or toggle it in the "favoritos" table.
 */
public class ArticleFragment extends Fragment {

    private View rootView;
    private Article article;
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private SQLiteDatabase db;

    public ArticleFragment() {
        // Constructor vacío requerido
    }

    @Override
    public void g0(Bundle savedInstanceState) {
        super.g0(savedInstanceState);

    }

    @Override
    public void j0(Menu menu, MenuInflater inflater) {
        super.j0(menu, inflater);
        // Drops any items already in the menu so only this fragment's menu is shown.
        menu.clear();
        //inflar
        j().getMenuInflater().inflate(
                R.menu.articulo,
                menu
        );
        // Icon and title reflect the database at menu build time; u0 later reads this title to
        // decide which way to toggle.
        MenuItem articuloFav = menu.findItem(R.id.favoritoArticulo);
        if (isFavorite()) {
            articuloFav.setIcon(R.mipmap.ic_star);
            articuloFav.setTitle(R.string.favorito_borrar);
        }else{
            articuloFav.setIcon(R.mipmap.ic_star_outline);
            articuloFav.setTitle(R.string.favorito_guardar);
        }

    }

    @Override
    public View k0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_articulo,
                container,
                false
        );
        //Limpiar siempre
        if(container != null) {
            container.removeAllViews();
            container.clearDisappearingChildren();
        }
        ((AppCompatActivity) j()).A().x("Articulos y Noticias");
        //Almacenar en persistencia el contexto del fragment
        String prevFragment = ((Persistencia) j().getApplication()).getScreenName();
        // getScreenName() must not be null here, or the call throws out of k0. The name is kept
        // when arriving from EventosFragment or FavoritosFragment.
        if(!prevFragment.equalsIgnoreCase("EventosFragment") && !prevFragment.equalsIgnoreCase("FavoritosFragment"))
        {
            ((Persistencia)j().getApplication()).setScreenName("ArticuloFragment");
        }
        m1(true);
        // Must run before loadArticle, which writes into these views.
        bindViews();
        loadArticle();
        return rootView;
    }

    @Override
    public boolean u0(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.compartirArticulo:
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // The shared text is the article URL; the subject is the id.
                i.putExtra(Intent.EXTRA_TEXT, article.getUrl());
                i.putExtra(Intent.EXTRA_SUBJECT, article.getId());
                t1(i);
                j().onBackPressed();
                break;
            case R.id.favoritoArticulo:
                // The branch depends on the title equalling this literal, ignoring case; any other
                // title takes the delete path.
                if (item.getTitle().toString().equalsIgnoreCase("Guardar en favoritos")) {
                    // The icon and title change only when the database write reports success.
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
        return super.u0(item);
    }

    @Override
    public void w0() {
        super.w0();
        j().r().E0();
    }

    @Override
    public void B0() {
        super.B0();
        // A tracking failure is logged and ignored so resuming goes on.
        try {
           Analytics.AnalyticsTracker.getInstance().trackScreen(j(),"Noticia en Detalle");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void D0() {
        super.D0();
    }

    @Override
    public void E0() {
        super.E0();
    }

    /**
     * Returns false when the insert yields no row id or throws. The finally block runs even on the
     * early return.
     */
    public boolean saveFavorite() {
        try {
            db = AppResources.openDatabase(j());
            ContentValues values = new ContentValues();
            // The title goes under "id" and the id under "titulo"; isFavorite and deleteFavorite
            // match on the title, so all three must stay in step.
            values.put("id", article.getTitle());
            values.put("titulo", article.getId());
            values.put("tipo", "articulo");
            if (db.insert("favoritos", null, values) <= 0)
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            db.close();
            AppResources.openDatabase(j()).close();
        }
        return true;
    }

    public boolean deleteFavorite() {
        try {
            db = AppResources.openDatabase(j());
            // Success means at least one row was removed; every row with this title is deleted.
            if (db.delete("favoritos", "id = ?", new String[]{article.getTitle()}) <= 0)
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            db.close();
            AppResources.openDatabase(j()).close();
        }
        return true;
    }

    public void bindViews() {
        imageView = rootView.findViewById(R.id.imgArticulo);
        titleView = rootView.findViewById(R.id.lblTituloArticulo);
        contentView = rootView.findViewById(R.id.lblContenidoArticulo);
    }

    public boolean isFavorite() {
        boolean isFavorite = false;
        Cursor c = null;
        try {
            db = AppResources.openDatabase(j());
            c = db.query("favoritos", new String[] { "id", "titulo", "tipo" },
                    "id = ?", new String[] { article.getTitle() }, null, null, null);
            // Only exactly one match counts, so zero rows or duplicate rows both read as not
            // favourite.
            if (c.getCount() == 1)
                isFavorite = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup errors are logged, not rethrown, so the result is still returned.
            try
            {
                c.close();
                db.close();
                AppResources.openDatabase(j()).close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return isFavorite;
    }

    /**
     * Any failure, such as a missing article or a null image URL, ends in the error snackbar.
     */
    public void loadArticle() {
        try {
            Persistencia session = (Persistencia) j().getApplication();
            if (!session.isRadioStarted()) {
                // Used when the radio flag is off; otherwise the article comes from the session.
                Object obj = o().get("noticia");
                article = (Article) obj;
                // The image is requested only for a non-empty URL; a null URL throws and is caught
                // below.
                if (!article.getImageUrl().isEmpty()) {
                    t.o(j()).j(article.getImageUrl()).c(imageView);
                }
                titleView.setText(article.getId());
                // Content is rendered as HTML, not plain text.
                contentView.setText(Html.fromHtml(article.getContent()));
            } else {
                article = ((Persistencia)j().getApplication()).getSession();
                if(!article.getImageUrl().isEmpty()){
                    t.o(j()).j(article.getImageUrl()).c(imageView);
                }
                titleView.setText(article.getId());
                contentView.setText(Html.fromHtml(article.getContent()));
                ((Persistencia)j().getApplication()).setRadioStarted(false);
                AppPreferences preferences = new AppPreferences(j().getApplicationContext());
                preferences.setNotificationPending(false);
            }
        }catch (Exception e){
            SnackbarHelper snackbarHelper = new SnackbarHelper();
            String message = K(R.string.error);
            snackbarHelper.showMessage(imageView,message,j());
            e.printStackTrace();
        }
    }

}
